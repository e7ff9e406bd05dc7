/*
 * Shows a lazy-list issue card that lets the user refresh. It hands IssueCard three fixed text
 * strings and onRefresh as its action callback.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OverviewRefreshCard(onRefresh: () -> Unit) {
    IssueCard(
        "\u524d\u53f0\u670d\u52a1\u672a\u8fd0\u884c",
        "\u540e\u53f0\u5065\u5eb7\u68c0\u67e5\u53ef\u80fd\u5df2\u505c\u6b62\u3002",
        "\u91cd\u65b0\u68c0\u67e5",
        onRefresh,
    )
}
