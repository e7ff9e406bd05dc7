/*
 * Builds an index-based lazy-list item renderer that draws one WhitelistRow per installed app.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.nortedex.monitoring.data.InstalledApp

/**
 * The index must be within items; a row is marked when whitelist holds its package name, and
 * changes report that name with the new value.
 */
fun WhitelistItemContent(
    items: List<InstalledApp>,
    whitelist: Set<String>,
    onSetWhitelisted: (String, Boolean) -> Unit
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val app = items[index]
    WhitelistRow(
        app,
        whitelist.contains(app.packageName),
        { value -> onSetWhitelisted(app.packageName, value) }
    )
}
