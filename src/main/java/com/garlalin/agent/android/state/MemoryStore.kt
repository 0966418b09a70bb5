package com.garlalin.agent.android.state

interface MemoryStore {
    fun store(
        content: String,
        tags: List<String>,
        importance: Double,
        sourceConversationId: String? = null,
    ): MemoryEntry

    fun recall(query: String, limit: Int = 5): List<MemoryRecallResult>

    /**
     * Paged listing: offset skips entries, limit caps how many come back.
     */
    fun list(limit: Int = 10, offset: Int = 0): List<MemoryEntry>

    fun searchByTag(tag: String, limit: Int = 20): List<MemoryEntry>

    fun delete(id: String): Boolean

    fun clear()

    fun stats(): MemoryStats

    /**
     * Returns how many entries were removed for exceeding maxAgeDays.
     */
    fun prune(maxAgeDays: Int): Int
}
