/*
 * Builds the report endpoint URL and an MD5-signed JSON body. endpoint appends api/report/<pid> to
 * the site and carries the token as a query parameter. signedBody validates its inputs, then signs
 * from, content and timestamp with the secret through sign.
 */
package cn.nortedex.monitoring.core

import java.security.MessageDigest
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl.Companion.toHttpUrl

object XArrPayMobileReport {
    fun endpoint(site: String, pid: Long, token: String): String {
        require(pid > 0) { "商户 ID 必须为正整数" }
        require(token.isNotBlank()) { "通讯密钥（Token）不能为空" }
        // toHttpUrl throws IllegalArgumentException for a site that is not a valid http or https
        // URL. The builder percent-encodes the path segments and the token.
        return site.toHttpUrl().newBuilder()
            .addPathSegment("api").addPathSegment("report").addPathSegment(pid.toString())
            .addQueryParameter("token", token).build().toString()
    }
    fun signedBody(from: String, content: String, timestamp: String, appSecret: String): String {
        require(from.isNotBlank()) { "上报来源不能为空" }
        require(content.isNotBlank()) { "上报内容不能为空" }
        require(timestamp.isNotBlank()) { "请求时间戳不能为空" }
        require(appSecret.isNotBlank()) { "通讯密钥（Token）不能为空" }
        // The signature covers exactly these three fields. A field added to the JSON but not added
        // here would go unsigned.
        val parameters = linkedMapOf("from" to from, "content" to content, "timestamp" to timestamp)
        return buildJsonObject {
            put("from", from)
            put("content", content)
            put("timestamp", timestamp)
            put("sign", sign(parameters, appSecret))
        }.toString()
    }
    fun sign(parameters: Map<String, String>, appSecret: String): String {
        require(appSecret.isNotBlank()) { "通讯密钥（Token）不能为空" }
        val signable = parameters.filterKeys { it != "sign" }.filterValues { it.isNotBlank() }
        // Keys are sorted and sign and blank values are skipped. For example, from=XPM, content=a,
        // timestamp=1 hashes "content=a&from=XPM&timestamp=1" followed by the secret.
        val payload = signable.toSortedMap().entries.joinToString("&") { "${it.key}=${it.value}" } + appSecret
        // Each digest byte is masked to 0..255 and printed as two lowercase hex digits, which
        // gives a 32-character string.
        return MessageDigest.getInstance("MD5")
            .digest(payload.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }
}
