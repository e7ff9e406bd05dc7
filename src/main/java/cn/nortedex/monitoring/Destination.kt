/*
 * Four fixed entries, each pairing a display label with a Material vector icon. The declaration
 * order sets each entry's ordinal and its position in entries.
 */
package cn.nortedex.monitoring

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Article
import androidx.compose.material.icons.filled.Apps
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

enum class Destination(val label: String, val icon: ImageVector) {
    Overview("概览", Icons.Default.Dashboard),
    Whitelist("白名单", Icons.Default.Apps),
    Logs("日志", Icons.AutoMirrored.Filled.Article),
    Settings("设置", Icons.Default.Settings),
}
