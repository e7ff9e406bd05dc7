/*
 * Keeps a foreground service running whose ongoing notification reports monitoring health read
 * from the application's repository. On create it posts a placeholder notification, sets
 * app.serviceActive to true, then launches two coroutines: one refreshes on every
 * serviceNotificationUpdates emission, the other refreshes every five minutes. Each refresh
 * rewrites the same notification id, and also raises a separate alert when notification access is
 * newly found missing. onDestroy clears serviceActive and cancels the scope, which stops both
 * loops.
 */
package cn.nortedex.monitoring.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import cn.nortedex.monitoring.MainActivity
import cn.nortedex.monitoring.MonitoringApplication
import cn.nortedex.monitoring.R
import cn.nortedex.monitoring.core.AppConstants

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MonitorForegroundService : Service() {
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling the other, and the IO
     * dispatcher runs repository calls off the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app by lazy { application as MonitoringApplication }
    /**
     * Access state seen by the previous refresh; it is null before the first refresh, so a first
     * refresh that finds access missing still alerts.
     */
    private var lastNotificationAccess: Boolean? = null

    override fun onCreate() {
        super.onCreate()
        // Runs first because a service started with startForegroundService must call
        // startForeground promptly. Notify below reuses this id to replace this text.
        startForeground(AppConstants.SERVICE_NOTIFICATION_ID, buildNotification("正在检查监听状态"))
        app.serviceActive.value = true
        scope.launch {
            app.serviceNotificationUpdates.collect { updateServiceNotification() }
        }
        scope.launch {
            while (isActive) {
                updateServiceNotification()
                // 5 * 60 * 1000 ms = 300000 ms, so timed refreshes are five minutes apart.
                delay(5 * 60 * 1000L)
            }
        }
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        app.serviceActive.value = false
        scope.cancel()
        super.onDestroy()
    }

    private suspend fun updateServiceNotification() {
        val health = app.repository.health()
        // Branch order sets priority: with access on but no config and no network, only the config
        // status shows.
        val status = when {
            !health.notificationAccess -> "通知监听未开启"
            !health.hasConfig -> "等待扫码配置"
            !health.networkAvailable -> "网络不可用"
            else -> "监听中"
        }
        val content = "$status · ${health.whitelistCount} 个应用 / ${health.successCount} 次成功"
        getSystemService(NotificationManager::class.java).notify(AppConstants.SERVICE_NOTIFICATION_ID, buildNotification(content))
        // Alert only when access is missing and was not already known to be missing
        if (!health.notificationAccess && lastNotificationAccess != false) {
            NotificationAlerts.show(
                context = this,
                title = "通知监听未开启",
                content = "请在应用内打开权限诊断并开启通知使用权"
            )
        }
        lastNotificationAccess = health.notificationAccess
    }

    private fun buildNotification(content: String): Notification {
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent that opens
        // MainActivity, and FLAG_IMMUTABLE keeps it unmodifiable.
        val open = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return NotificationCompat.Builder(this, AppConstants.SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monitor)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(content)
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .build()
    }

    companion object {
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, MonitorForegroundService::class.java)
            )
        }
    }
}
