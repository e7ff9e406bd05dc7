/*
 * Shows two detail lines: a foreground service status text, and the device model from Build.MODEL.
 */
package cn.nortedex.monitoring

import android.os.Build

import androidx.compose.runtime.Composable

import cn.nortedex.monitoring.data.MonitorHealth

@Composable
internal fun OverviewHealthDetails(health: MonitorHealth?) {
    // A null health and a false flag both pick the second of the two fixed texts.
    DetailLine(
        "\u524d\u53f0\u670d\u52a1",
        if (health?.foregroundServiceRunning == true) "\u8fd0\u884c\u4e2d" else "\u7b49\u5f85\u68c0\u67e5",
    )
    DetailLine("\u8bbe\u5907\u578b\u53f7", Build.MODEL)
}
