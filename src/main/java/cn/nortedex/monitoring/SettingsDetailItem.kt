/*
 * Returns a lazy-list item lambda that shows SettingsDetailContent, built from the log count and
 * confirm flag, inside DetailSurface.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal fun SettingsDetailItem(
    logCount: Int,
    showClearConfirm: MutableState<Boolean>
): @Composable LazyItemScope.() -> Unit = {
    DetailSurface(SettingsDetailContent(logCount, showClearConfirm))
}
