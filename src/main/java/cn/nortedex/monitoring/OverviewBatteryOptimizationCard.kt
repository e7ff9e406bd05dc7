/*
 * Shows a lazy-list issue card for battery optimization. It hands IssueCard three fixed text
 * strings and passes onOpenBatterySettings through unchanged as the card's action callback.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

@Composable
internal fun LazyItemScope.OverviewBatteryOptimizationCard(onOpenBatterySettings: () -> Unit) {
    IssueCard(
        "\u53ef\u80fd\u53d7\u7535\u6c60\u4f18\u5316\u9650\u5236",
        "\u8bf7\u5141\u8bb8\u5ffd\u7565\u7535\u6c60\u4f18\u5316\uff0c\u4ee5\u63d0\u9ad8\u9501\u5c4f\u540e\u7684\u6301\u7eed\u8fd0\u884c\u6982\u7387\u3002",
        "\u8c03\u6574\u8bbe\u7f6e",
        onOpenBatterySettings,
    )
}
