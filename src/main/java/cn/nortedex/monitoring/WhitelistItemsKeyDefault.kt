package cn.nortedex.monitoring

import kotlin.jvm.internal.Lambda

// Default key provider: items get no explicit key.
object WhitelistItemsKeyDefault : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    /**
     * The argument is ignored; every call returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
