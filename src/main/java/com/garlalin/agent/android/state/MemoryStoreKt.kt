@file:JvmName("MemoryStoreKt")

package com.garlalin.agent.android.state

import java.util.Locale

/**
 * Lowercases with Locale.ROOT, splits on any run of characters that are not letters, digits or
 * underscore, and drops tokens shorter than two characters. Duplicates collapse, so "Go to GO now"
 * yields {"go", "to", "now"}.
 */
internal fun tokenize(text: String): Set<String> = text.lowercase(Locale.ROOT)
    .split(Regex("[^\\p{L}\\p{N}_]+"))
    .map { it.trim() }
    .filter { it.length >= 2 }
    .toSet()
