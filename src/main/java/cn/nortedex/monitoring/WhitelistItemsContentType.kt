/*
 * Adapts a per-app content-type function to the index lookup lazy lists take.
 */
package cn.nortedex.monitoring

import cn.nortedex.monitoring.data.InstalledApp

class WhitelistItemsContentType(
    private val contentType: Function1<InstalledApp, Any?>,
    private val items: List<InstalledApp>
) : Function1<Int, Any?> {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
