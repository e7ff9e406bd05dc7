/*
 * Exposes the view model's parseQr call as a function value that takes a string.
 */
package cn.nortedex.monitoring

import cn.nortedex.monitoring.ui.MonitoringViewModel

internal val MonitoringViewModel.parseQr: (String) -> Unit
    get() = { value ->
        parseQr(value)
}
