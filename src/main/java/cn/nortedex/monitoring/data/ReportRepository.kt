/*
 * Sends one reported notification to the configured site, records the outcome and gathers the
 * device checks shown as health. report signs a JSON body and posts it with retries, then writes a
 * log row and asks the application to refresh the service notification. The DAO's flow then pushes
 * the new row to the logs screen. health reads permissions, power settings, the network, the
 * stored config and whitelist, the success count and the service-active flag, while installedApps
 * lists launchable apps for the whitelist picker.
 */
package cn.nortedex.monitoring.data

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import cn.nortedex.monitoring.AppIconCache
import cn.nortedex.monitoring.MonitoringApplication
import cn.nortedex.monitoring.core.AppConstants
import cn.nortedex.monitoring.core.XArrPayMobileReport
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

data class MonitorHealth(
    val notificationAccess: Boolean,
    val notificationPermission: Boolean,
    val batteryOptimizationIgnored: Boolean,
    val hasConfig: Boolean,
    val networkAvailable: Boolean,
    val whitelistCount: Int,
    val successCount: Int,
    val foregroundServiceRunning: Boolean,
)

data class InstalledApp(val packageName: String, val label: String, val icon: ImageBitmap)

class ReportRepository(private val context: Context, private val secureStore: SecureStore, val dao: ReportLogDao) {
    /**
     * The cast happens on each access, and the application must be a MonitoringApplication.
     */
    private val app get() = context.applicationContext as MonitoringApplication
    private val client = OkHttpClient()
    val logs = dao.observeAll()

    suspend fun report(config: AppConfig, packageName: String, content: String) = withContext(Dispatchers.IO) {
        val url = XArrPayMobileReport.endpoint(config.site, config.pid, config.token)
        // The signed timestamp is in seconds and taken once, so every retry resends the same body.
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        val body = XArrPayMobileReport.signedBody(AppConstants.REPORT_FROM, content, timestamp, config.token)
        var attempts = 0
        var result: Result<String>
        // The do-while runs at least once and stops at the first success or after MAX_RETRIES
        // attempts, with no wait between them; with MAX_RETRIES at 3 and a server that answers 500
        // each time, attempts ends at 3 and the log records a failure.
        do {
            attempts++
            result = runCatching {
                val request = Request.Builder().url(url).post(body.toRequestBody("application/json; charset=utf-8".toMediaType())).build()
                client.newCall(request).execute().use { response ->
                    response.body.string().also { check(response.isSuccessful) { "HTTP ${response.code} $it" } }
                }
            }
        } while (result.isFailure && attempts < AppConstants.MAX_RETRIES)
        // On success the response body is stored; on failure the exception's message is stored, or
        // its string form when the message is null.
        val answer = result.getOrElse { it.message ?: it.toString() }
        // createdAt is taken after all attempts, so it marks when the outcome was known rather
        // than when the first request was sent.
        dao.insert(ReportLog(0, packageName, content, url, result.isSuccess, answer, attempts, System.currentTimeMillis()))
        app.requestServiceNotificationRefresh()
    }

    suspend fun clearLogs() {
        dao.clear()
        app.requestServiceNotificationRefresh()
    }

    suspend fun health(): MonitorHealth = withContext(Dispatchers.IO) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        MonitorHealth(
            notificationAccess = context.packageName in NotificationManagerCompat.getEnabledListenerPackages(context),
            notificationPermission = Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED,
            batteryOptimizationIgnored = context.getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(context.packageName),
            hasConfig = secureStore.config.value != null,
            networkAvailable = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            whitelistCount = secureStore.whitelist.value.size,
            successCount = dao.successCount(),
            foregroundServiceRunning = app.serviceActive.value,
        )
    }

    /** Launcher apps other than this one, by label. */
    suspend fun installedApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = context.packageManager
        // An app with several launcher activities appears only once, and this app itself is left
        // out.
        pm.queryIntentActivities(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0)
            .map { it.activityInfo.applicationInfo }.distinctBy { it.packageName }
            .filter { it.packageName != context.packageName }
            .map { info ->
                val icon = AppIconCache.get(info.packageName)
                    ?: info.loadIcon(pm).toBitmap(96, 96).asImageBitmap().also { AppIconCache.put(info.packageName, it) }
                InstalledApp(info.packageName, info.loadLabel(pm).toString(), icon)
            }.sortedBy { it.label }
    }
}
