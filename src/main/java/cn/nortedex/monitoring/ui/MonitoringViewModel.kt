/*
 * Exposes the stored config, whitelist, logs and a computed health snapshot to the screens, and
 * routes user actions to the stores. Health is recomputed whenever the service-state, config or
 * whitelist flow emits, and on an explicit refresh. scanError and selectedLog are plain UI state
 * that the screens both read and write.
 */
package cn.nortedex.monitoring.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import cn.nortedex.monitoring.MonitoringApplication
import cn.nortedex.monitoring.core.XArrPayMobileReport
import cn.nortedex.monitoring.core.optNullableString
import cn.nortedex.monitoring.data.AppConfig
import cn.nortedex.monitoring.data.MonitorHealth
import cn.nortedex.monitoring.data.ReportLog
import cn.nortedex.monitoring.service.MonitorForegroundService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import org.json.JSONObject

class MonitoringViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as MonitoringApplication
    val config = app.secureStore.config
    val whitelist = app.secureStore.whitelist
    /**
     * Eager sharing keeps the log list collected from the moment of creation, starting from an
     * empty list.
     */
    val logs = app.repository.logs.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val health = MutableStateFlow<MonitorHealth?>(null)
    val scanError = MutableStateFlow<String?>(null)
    val selectedLog = MutableStateFlow<ReportLog?>(null)

    init {
        // Each StateFlow emits its current value when collection starts, so health is filled in at
        // startup and again on every later change.
        viewModelScope.launch { merge(app.serviceActive, config, whitelist).collect { health.value = app.repository.health() } }
    }

    fun refreshHealth() {
        viewModelScope.launch { health.value = app.repository.health() }
    }

    /** The report helper's checks give the error texts; a bad code keeps the saved config. */
    fun parseQr(value: String) {
        // Invalid JSON throws from JSONObject, and its message becomes the scan error shown to the
        // user.
        runCatching {
            val json = JSONObject(value)
            val config = AppConfig(json.optNullableString("site").orEmpty(), json.optLong("pid"), json.optNullableString("token").orEmpty())
            // Called only for its checks, and the URL it returns is discarded; a thrown message
            // becomes the scan error.
            XArrPayMobileReport.endpoint(config.site, config.pid, config.token)
            config
        }.onSuccess {
            // The config is saved, the service started and its notification refreshed only after
            // the code passes validation.
            app.secureStore.saveConfig(it)
            scanError.value = null
            MonitorForegroundService.start(app)
            app.requestServiceNotificationRefresh()
        }.onFailure { scanError.value = it.message ?: it.toString() }
    }

    fun setScanError(message: String?) {
        scanError.value = message
    }

    fun setWhitelisted(packageName: String, whitelisted: Boolean) {
        app.secureStore.setWhitelisted(packageName, whitelisted)
        app.requestServiceNotificationRefresh()
    }

    suspend fun installedApps() = app.repository.installedApps()

    fun clearLogs() {
        viewModelScope.launch { app.repository.clearLogs() }
    }
}
