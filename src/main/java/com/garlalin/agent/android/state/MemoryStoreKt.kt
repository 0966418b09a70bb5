@file:JvmName("MemoryStoreKt")

package com.garlalin.agent.android.state

import java.time.Instant
import java.util.Locale
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/**
 * Lowercases with Locale.ROOT, splits on any run of characters that are not letters, digits or
 * underscore, and drops tokens shorter than two characters. Duplicates collapse, so "Go to GO now"
 * yields {"go", "to", "now"}.
 */
private fun tokenize(text: String): Set<String> = text.lowercase(Locale.ROOT)
    .split(Regex("[^\\p{L}\\p{N}_]+"))
    .map { it.trim() }
    .filter { it.length >= 2 }
    .toSet()

/**
 * Null input, JSON null, or a non-primitive element (object or array, whose jsonPrimitive access
 * throws) all give null.
 */
private fun JsonElement?.stringOrNull(): String? = runCatching {
    this?.jsonPrimitive?.contentOrNull
}.getOrNull()

private fun JsonElement?.doubleOrNull(): Double? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()
}.getOrNull()

private fun JsonElement?.intOrNull(): Int? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.toIntOrNull()
}.getOrNull()

/**
 * Text that Instant.parse rejects gives null instead of throwing.
 */
private fun JsonElement?.instantOrNull(): Instant? = runCatching {
    this?.jsonPrimitive?.contentOrNull?.let(Instant::parse)
}.getOrNull()
