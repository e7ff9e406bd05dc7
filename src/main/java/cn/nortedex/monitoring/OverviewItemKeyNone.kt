package cn.nortedex.monitoring

// Yields no value for any lazy list item.
internal val overviewItemKeyNone: (Any?) -> Nothing? = { null }
