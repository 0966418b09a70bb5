package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal fun normalizeCatalogText(value: String): String = value
    .lowercase()
    .replace(Regex(""), " ")
    .trim()
    .replace(Regex(""), " ")

internal fun catalogTextMatches(haystack: String, needle: String): Boolean {
    if (haystack.isBlank() || needle.isBlank()) return false
    if (haystack.contains(needle)) return true

    val haystackTokens = haystack.split(*charArrayOf()).filter { it.isNotBlank() }
    val needleTokens = needle.split(*charArrayOf()).filter { it.isNotBlank() }
    if (needleTokens.isEmpty()) return false

    // Every needle token must equal or prefix-match (either way) some haystack token.
    return needleTokens.all { token ->
        haystackTokens.any { candidate ->
            candidate == token || candidate.startsWith(token) || token.startsWith(candidate)
        }
    }
}

internal val ToolCategory.wireName: String
    get() = name.lowercase()

fun JsonObject.string(key: String): String? = this[key]?.toPrimitiveContent()
fun JsonObject.double(key: String): Double? = this[key]?.toPrimitiveContent()?.toDoubleOrNull()
fun JsonObject.int(key: String): Int? = this[key]?.toPrimitiveContent()?.toIntOrNull()
fun JsonObject.bool(key: String): Boolean? = this[key]?.toPrimitiveContent()?.toBooleanStrictOrNull()
fun JsonObject.stringList(key: String): List<String> = when (val el = this[key]) {
    null -> emptyList()
    is JsonArray -> el.mapNotNull { it.toPrimitiveContent() }
    else -> el.toPrimitiveContent()
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        .orEmpty()
}

private fun JsonElement.toPrimitiveContent(): String? =
    runCatching { jsonPrimitive.content }.getOrNull()
