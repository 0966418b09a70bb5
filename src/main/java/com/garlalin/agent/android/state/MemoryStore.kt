/*
 * Declares memory store operations: storing, scored recall by query, paging, tag search, deletion,
 * statistics and age-based pruning, plus a module-internal tokenizer.
 */
package com.garlalin.agent.android.state

import java.util.Locale

interface MemoryStore {
    fun store(
        content: String,
        tags: List<String>,
        importance: Double,
        sourceConversationId: String? = null,
    ): MemoryEntry

    fun recall(query: String, limit: Int = 5): List<MemoryRecallResult>

    fun list(limit: Int = 10, offset: Int = 0): List<MemoryEntry>

    fun searchByTag(tag: String, limit: Int = 20): List<MemoryEntry>

    fun delete(id: String): Boolean

    fun clear()

    fun stats(): MemoryStats

    fun prune(maxAgeDays: Int): Int
}

/**
 * Lowercases with the root locale, splits on runs of characters other than letters, digits and
 * underscore, and keeps distinct tokens of two or more characters; "Hi, a_b C!" gives {hi, a_b}.
 */
internal fun tokenize(text: String): Set<String> = text.lowercase(Locale.ROOT)
    .split(Regex("[^\\p{L}\\p{N}_]+"))
    .map { it.trim() }
    .filter { it.length >= 2 }
    .toSet()
