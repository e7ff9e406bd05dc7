/*
 * Masks sensitive text for display. Non-blank values become a note of their length only. URLs keep
 * their scheme, authority and path, and only a token query parameter is masked.
 */
package cn.nortedex.monitoring.core

import java.net.URI

object Redaction {
    fun preview(value: String, visible: Int = 4): String =
        if (value.isBlank()) "-"
        else "已隐藏（${value.length} 字符）"

    fun body(value: String, visible: Int = 14): String =
        if (value.isBlank()) "-"
        else "已隐藏（${value.length} 字符）"

    /**
     * If URI parsing throws, the whole value falls back to the length-only preview.
     */
    fun url(value: String): String = runCatching {
        val uri = URI(value)
        buildString {
            append(uri.scheme.orEmpty()).append("://"); append(uri.rawAuthority.orEmpty()); append(uri.rawPath.orEmpty())
            uri.rawQuery?.takeIf(String::isNotEmpty)?.let { query ->
                append('?')
                append(query.split('&').joinToString("&") { parameter -> if (parameter.substringBefore('=') == "token") "token=已隐藏" else parameter })
            }
        }
    }.getOrElse { preview(value) }
}
