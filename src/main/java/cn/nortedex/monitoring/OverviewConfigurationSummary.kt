/*
 * Renders ConfigurationSummary for the config, using the health report's whitelist count, or 0
 * while health is null.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.nortedex.monitoring.data.AppConfig
import cn.nortedex.monitoring.data.MonitorHealth

@Composable
internal fun LazyItemScope.OverviewConfigurationSummary(config: AppConfig, health: MonitorHealth?) {
    ConfigurationSummary(config, health?.whitelistCount ?: 0)
}
