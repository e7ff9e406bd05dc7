/*
 * Shared identifiers: the two channel IDs, two distinct notification IDs, a retry limit and the
 * report source tag.
 */
package cn.nortedex.monitoring.core

object AppConstants {
    const val SERVICE_CHANNEL_ID = "monitoring_service"
    const val ALERT_CHANNEL_ID = "monitoring_alert"
    const val SERVICE_NOTIFICATION_ID = 7001
    const val ALERT_NOTIFICATION_ID = 7002

    const val MAX_RETRIES = 3

    const val REPORT_FROM = "XPM"
}
