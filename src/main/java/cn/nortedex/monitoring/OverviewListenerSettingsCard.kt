/*
 * Shows a lazy-list issue card for notification listener settings. It hands IssueCard three fixed
 * text strings and onOpenListenerSettings as the card's action callback.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OverviewListenerSettingsCard(onOpenListenerSettings: () -> Unit) {
    IssueCard(
        "\u901a\u77e5\u76d1\u542c\u672a\u5f00\u542f",
        "\u672a\u5f00\u542f\u65f6\u65e0\u6cd5\u8bfb\u53d6\u4efb\u4f55\u767d\u540d\u5355\u5e94\u7528\u7684\u901a\u77e5\u3002",
        "\u53bb\u5f00\u542f",
        onOpenListenerSettings,
    )
}
