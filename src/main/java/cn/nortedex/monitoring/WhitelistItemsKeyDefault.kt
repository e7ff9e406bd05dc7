package cn.nortedex.monitoring

// Default key provider: items get no explicit key.
object WhitelistItemsKeyDefault : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored; every call returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
