/*
 * Fills a navigation rail column with one item per Destination entry, after a 12 dp top spacer.
 * The item equal to the current destination is shown as selected. Clicking an item writes its name
 * into the shared destinationName state and then calls onClearSelectedLog.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.MainShellRailContent(
    destination: Destination,
    destinationName: MutableState<String>,
    onClearSelectedLog: () -> Unit,
) {
    Spacer(Modifier.height(12.dp))
    Destination.entries.forEach { entry ->
        NavigationRailItem(
            selected = destination == entry,
            onClick = remember(destinationName, entry, onClearSelectedLog) {
                {
                    destinationName.value = entry.name
                    onClearSelectedLog()
                }
            },
            icon = { Icon(entry.icon, contentDescription = entry.label) },
            label = { Text(entry.label) },
        )
    }
}
