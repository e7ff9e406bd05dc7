/*
 * Wraps OverviewHealthDetails in a DetailSurface and passes the possibly null health report
 * straight through.
 */
package cn.nortedex.monitoring

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import cn.nortedex.monitoring.data.MonitorHealth

@Composable
internal fun LazyItemScope.OverviewHealthSurface(health: MonitorHealth?) {
    DetailSurface {
        OverviewHealthDetails(health)
    }
}
