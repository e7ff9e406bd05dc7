/*
 * Small Compose building blocks shared by the screens: an issue card with an action button, a
 * tonal surface that stacks label and value lines, a configuration summary and a whitelist row.
 * ConfigurationSummary and the settings content both render through DetailSurface and DetailLine,
 * so changing spacing or column weights there changes every detail view. SettingsDetailContent
 * returns a column-scoped lambda instead of drawing anything itself, and its only effect is to set
 * the caller's dialog flag.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cn.nortedex.monitoring.core.Redaction
import cn.nortedex.monitoring.data.AppConfig
import cn.nortedex.monitoring.data.InstalledApp

@Composable
internal fun IssueCard(title: String, body: String, action: String, onClick: () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
            // The action button sits at the column's end, under the text, and onClick is passed
            // through unchanged.
            TextButton(onClick, Modifier.align(Alignment.End)) { Text(action) }
        }
    }
}

@Composable
internal fun DetailSurface(content: @Composable ColumnScope.() -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = MaterialTheme.shapes.medium, tonalElevation = 2.dp) {
        // Children are spaced 8dp apart, so callers pass bare lines with no padding of their own.
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp), content = content)
    }
}

@Composable
internal fun DetailLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth()) {
        // Weights of 0.35 and 0.65 split each row's width, so labels line up in one column across
        // all lines of a surface.
        Text(label, Modifier.weight(0.35f), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, Modifier.weight(0.65f))
    }
}

@Composable
internal fun ConfigurationSummary(config: AppConfig, whitelistCount: Int) {
    DetailSurface {
        DetailLine("站点", config.site)
        DetailLine("商户 ID", config.pid.toString())
        // The raw token is never put on screen here; it is shown only through Redaction.preview.
        DetailLine("通讯密钥", Redaction.preview(config.token))
        DetailLine("白名单", "$whitelistCount 个应用")
    }
}

/**
 * Only sets the shared flag to true; the confirm dialog and the clearing itself belong to whoever
 * owns the flag.
 */
internal fun SettingsDetailContent(logCount: Int, showClearConfirm: MutableState<Boolean>): @Composable ColumnScope.() -> Unit = {
    DetailLine("上报日志", "$logCount 条")
    TextButton({ showClearConfirm.value = true }) { Text("清空日志") }
}

@Composable
internal fun WhitelistRow(app: InstalledApp, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The toggleable modifier on the whole row is the single click target, so tapping the icon or
    // the label flips the entry.
    Row(
        Modifier.fillMaxWidth().toggleable(checked, onValueChange = onCheckedChange).padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Image(app.icon, contentDescription = null, Modifier.size(40.dp))
        Column(Modifier.weight(1f)) {
            Text(app.label)
            Text(app.packageName, style = MaterialTheme.typography.bodySmall)
        }
        // A null callback makes the switch display-only, which leaves the row's toggleable as the
        // one handler and avoids a double toggle.
        Switch(checked, onCheckedChange = null)
    }
}
