package cn.nortedex.monitoring

// Default content type: items get none.
object WhitelistItemsContentTypeDefault : Function1<Any?, Nothing?> {
    /**
     * The argument is ignored; every call returns null.
     */
    override fun invoke(item: Any?): Nothing? = null
}
