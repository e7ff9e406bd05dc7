/*
 * Shows a lazy-list issue card for the notification permission. It hands IssueCard three fixed
 * text strings and onRequestNotifications as the card's action callback.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OverviewNotificationPermissionCard(onRequestNotifications: () -> Unit) {
    IssueCard(
        "\u63d0\u9192\u901a\u77e5\u672a\u6388\u6743",
        "\u65e0\u6cd5\u663e\u793a\u76d1\u542c\u6743\u9650\u6216\u670d\u52a1\u5f02\u5e38\u7684\u672c\u5730\u63d0\u9192\u3002",
        "\u5141\u8bb8\u901a\u77e5",
        onRequestNotifications,
    )
}
