/*
 * Listens for posted notifications and hands those from whitelisted packages to the repository's
 * report on a background coroutine.
 */
package cn.nortedex.monitoring.service

import android.app.Notification
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification

import cn.nortedex.monitoring.MonitoringApplication

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Reports each posted notification of a whitelisted package, once a config is saved.
 */
class NotificationReaderService : NotificationListenerService() {
    /**
     * SupervisorJob keeps one failed report from cancelling the others still running.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val app by lazy { application as MonitoringApplication }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        // The config is read when the notification is posted, so a later rescan does not change a
        // report that has already been launched.
        val config = app.secureStore.config.value ?: return
        if (sbn.packageName !in app.secureStore.whitelist.value) return
        val extras = sbn.notification.extras
        val content = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), extras.getCharSequence(Notification.EXTRA_TEXT))
            .joinToString(" ").takeIf { it.isNotBlank() } ?: return
        scope.launch { app.repository.report(config, sbn.packageName, content) }
    }

    override fun onDestroy() {
        // Cancelling the scope stops any report that is still retrying when the listener is
        // destroyed.
        scope.cancel()
        super.onDestroy()
    }
}
