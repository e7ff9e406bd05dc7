/*
 * Posts a dismissable alert notification on the alert channel that opens MainActivity when tapped.
 * On API 33 and above it returns without posting when POST_NOTIFICATIONS is not granted, so
 * callers get no sign that nothing was shown.
 */
package cn.nortedex.monitoring.service

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import cn.nortedex.monitoring.MainActivity
import cn.nortedex.monitoring.R
import cn.nortedex.monitoring.core.AppConstants

object NotificationAlerts {
    fun show(context: Context, title: String, content: String) {
        // Below API 33 no runtime grant is checked and the post goes ahead.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        val open = PendingIntent.getActivity(
            context,
            0,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val notification = NotificationCompat.Builder(context, AppConstants.ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_launcher_monitor)
            .setContentTitle(title)
            .setContentText(content)
            .setStyle(NotificationCompat.BigTextStyle().bigText(content))
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // A fixed id, apart from the service's, so each new alert replaces the previous one.
        NotificationManagerCompat.from(context).notify(AppConstants.ALERT_NOTIFICATION_ID, notification)
    }
}
