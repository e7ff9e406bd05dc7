/*
 * Exposes the view model's setScanError call as a function value that takes a nullable message.
 */
package cn.nortedex.monitoring

import cn.nortedex.monitoring.ui.MonitoringViewModel

internal val MonitoringViewModel.setScanError: (String?) -> Unit
    get() = { message ->
        setScanError(message)
}
