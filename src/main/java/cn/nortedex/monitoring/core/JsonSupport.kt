/*
 * Returns a JSON string field, or null when it is absent, JSON null or blank.
 */
package cn.nortedex.monitoring.core

import org.json.JSONObject

fun JSONObject.optNullableString(name: String): String? =
    if (!has(name) || isNull(name)) null else optString(name, "").takeIf(String::isNotBlank)
