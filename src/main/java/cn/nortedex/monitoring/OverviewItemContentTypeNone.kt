package cn.nortedex.monitoring

// Yields no value for any lazy list item.
internal val overviewItemContentTypeNone: (Any?) -> Nothing? = { null }
