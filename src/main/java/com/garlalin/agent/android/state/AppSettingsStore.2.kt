package com.garlalin.agent.android.state

import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Yields null instead of throwing when the element is an object or array; a JSON null becomes
 * null.
 */
private fun JsonElement?.stringOrNull(): String? = runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

private fun JsonElement?.jsonObjectOrNull(): JsonObject? = runCatching { this?.jsonObject }.getOrNull()

/**
 * Parses the primitive's text, so both 5 and "5" decode to 5; "5.0" or "abc" give null.
 */
private fun JsonElement?.intOrNull(): Int? = runCatching { this?.jsonPrimitive?.content?.toIntOrNull() }.getOrNull()

private fun JsonElement?.doubleOrNull(): Double? =
    runCatching { this?.jsonPrimitive?.content?.toDoubleOrNull() }.getOrNull()

/**
 * Strict parsing accepts only "true" or "false" exactly; "1", "yes" or "True" give null.
 */
private fun JsonElement?.booleanOrNull(): Boolean? =
    runCatching { this?.jsonPrimitive?.content?.toBooleanStrictOrNull() }.getOrNull()

private fun encodeUsagePeriod(period: UsagePeriodSnapshot): JsonObject = buildJsonObject {
    put("used", JsonPrimitive(period.used))
    put("max", JsonPrimitive(period.max))
    // A missing reset time is written as an explicit JSON null rather than omitted.
    put("resetsAt", period.resetsAt?.let(::JsonPrimitive) ?: JsonNull)
}

/**
 * Missing or unparsable counts fall back to 0, so a damaged entry decodes as an empty period
 * instead of failing.
 */
private fun decodeUsagePeriod(root: JsonObject): UsagePeriodSnapshot = UsagePeriodSnapshot(
    used = root["used"].intOrNull() ?: 0,
    max = root["max"].intOrNull() ?: 0,
    resetsAt = root["resetsAt"].stringOrNull(),
)

/**
 * Locale languages in this set map to "ru", every other language to "us".
 */
private fun defaultRegion(): String {
    val language = Locale.getDefault().language.lowercase(Locale.ROOT)
    return if (language in setOf("ru", "be", "kk", "uz", "ky", "tg", "hy", "az", "ka", "uk")) "ru" else "us"
}
