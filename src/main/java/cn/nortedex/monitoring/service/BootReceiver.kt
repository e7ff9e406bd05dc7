/*
 * Starts the monitoring foreground service on any received broadcast, provided a stored
 * configuration exists.
 */
package cn.nortedex.monitoring.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import cn.nortedex.monitoring.MonitoringApplication

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val app = context.applicationContext as MonitoringApplication
        if (app.secureStore.config.value == null) return
        // runCatching swallows any exception the start throws, so onReceive never fails.
        runCatching { MonitorForegroundService.start(context) }
    }
}
