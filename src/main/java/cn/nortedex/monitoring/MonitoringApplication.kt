/*
 * Application-wide holder that builds the secure store, the report database and the repository
 * lazily on first access. The repository needs both of the other two, so reading it first creates
 * them as well. The class also keeps a service-active flag and a refresh signal that collectors of
 * serviceNotificationUpdates receive. At startup it registers the two notification channels.
 */
package cn.nortedex.monitoring

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import cn.nortedex.monitoring.core.AppConstants
import cn.nortedex.monitoring.data.ReportDatabase
import cn.nortedex.monitoring.data.ReportRepository
import cn.nortedex.monitoring.data.SecureStore
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

class MonitoringApplication : Application() {
    val secureStore by lazy { SecureStore(this) }
    private val database by lazy { ReportDatabase.get(this) }
    val repository by lazy { ReportRepository(this, secureStore, database.reportLogDao()) }
    val serviceActive = MutableStateFlow(false)
    /**
     * With no replay and one extra buffer slot, tryEmit never suspends. A request made while an
     * earlier one is still unconsumed is dropped, and with no subscribers the signal is lost.
     */
    private val serviceNotificationRefreshes = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val serviceNotificationUpdates: SharedFlow<Unit> = serviceNotificationRefreshes.asSharedFlow()

    fun requestServiceNotificationRefresh() {
        serviceNotificationRefreshes.tryEmit(Unit)
    }

    override fun onCreate() {
        super.onCreate()
        val manager = getSystemService(NotificationManager::class.java)
        // Keep the monitoring service channel quiet and without a badge.
        manager.createNotificationChannel(NotificationChannel(AppConstants.SERVICE_CHANNEL_ID, getString(R.string.service_channel_name), NotificationManager.IMPORTANCE_LOW).apply {
            description = getString(R.string.service_channel_description)
            setShowBadge(false)
        })
        // Default importance lets alert notifications make sound, unlike the low-importance
        // service channel.
        manager.createNotificationChannel(NotificationChannel(AppConstants.ALERT_CHANNEL_ID, getString(R.string.alert_channel_name), NotificationManager.IMPORTANCE_DEFAULT).apply {
            description = getString(R.string.alert_channel_description)
        })
    }
}
