/*
 * Shows a lazy-list issue card that leads to the whitelist. It hands IssueCard three fixed text
 * strings and onOpenWhitelist as its action callback.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OverviewWhitelistCard(onOpenWhitelist: () -> Unit) {
    IssueCard(
        "\u767d\u540d\u5355\u4e3a\u7a7a",
        "\u5c1a\u672a\u9009\u62e9\u4efb\u4f55\u53ef\u8bfb\u53d6\u901a\u77e5\u7684\u5e94\u7528\u3002",
        "\u9009\u62e9\u5e94\u7528",
        onOpenWhitelist,
    )
}
