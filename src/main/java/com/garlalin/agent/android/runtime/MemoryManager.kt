/*
 * Wraps a MemoryStore so every stored text has credential, card, SSN and key patterns redacted
 * before saving, and store, delete and clear are reported to an optional mesh sync engine. A write
 * goes redact, store, notify, then a size check that prunes once the store holds more than 500
 * entries; reads pass straight through.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.MemoryEntry
import com.garlalin.agent.android.state.MemoryRecallResult
import com.garlalin.agent.android.state.MemoryStore

/** Integrated memory management with auto-compaction, tagging, and PII redaction. */
class MemoryManager(
    private val memoryStore: MemoryStore,
    private val meshSyncEngineProvider: (() -> MeshSyncEngine?)? = null,
) {
    fun store(content: String, tags: List<String> = emptyList(), importance: Double = 0.8, sourceConversationId: String? = null): MemoryEntry {
        val sanitized = redactPII(content)
        val entry = memoryStore.store(sanitized, tags, importance, sourceConversationId)
        notifyMeshSync(entry)
        // Compaction runs after the notification, so the engine receives the new entry before any
        // pruning happens.
        autoCompactIfNeeded()
        return entry
    }

    fun recall(query: String, limit: Int = 5): List<MemoryRecallResult> = memoryStore.recall(query, limit)

    fun list(limit: Int = 10, offset: Int = 0): List<MemoryEntry> = memoryStore.list(limit, offset)

    fun delete(id: String): Boolean {
        val removed = memoryStore.delete(id)
        // A deletion, like a clear, reports an empty change list rather than the removed entry,
        // and a failed delete reports nothing.
        if (removed) notifyMeshSync(null)
        return removed
    }

    fun clear() {
        memoryStore.clear()
        notifyMeshSync(null)
    }

    private fun notifyMeshSync(entry: MemoryEntry?) {
        // A missing provider, or one that returns null, skips the notification.
        val engine = meshSyncEngineProvider?.invoke() ?: return
        val entries = if (entry != null) listOf(mapOf("fingerprint" to entry.id, "content" to entry.content)) else emptyList()
        engine.trackMemoryChange(entries)
    }

    private fun autoCompactIfNeeded() {
        val stats = memoryStore.stats()
        if (stats.totalCount > MAX_ENTRIES) {
            memoryStore.prune(90)
        }
    }

    companion object {
        private const val MAX_ENTRIES = 500

        private val piiPatterns = listOf(
            Regex("(?:api[_\\-]?key|token|secret|password|passwd|pwd)\\s*[:=]\\s*\\S{8,}", RegexOption.IGNORE_CASE) to "[REDACTED_CREDENTIAL]",
            Regex("\\b(?:\\d[ \\-]*?){13,19}\\b") to "[REDACTED_CARD]",
            Regex("\\b\\d{3}-\\d{2}-\\d{4}\\b") to "[REDACTED_SSN]",
            Regex("Bearer\\s+[A-Za-z0-9\\-._~+/]+=*") to "[REDACTED_TOKEN]",
            Regex("\\b(?:sk|pk|key)-[A-Za-z0-9]{20,}\\b") to "[REDACTED_KEY]",
            Regex("\\b(?:sk|pk|rk)_(?:live|test)_[A-Za-z0-9]{20,}\\b") to "[REDACTED_KEY]",
            Regex("\\bAKIA[A-Z0-9]{16}\\b") to "[REDACTED_KEY]"
        )

        fun redactPII(text: String): String {
            var result = text
            // Patterns apply in list order to the already-rewritten text, so "password:
            // hunter2024" becomes "[REDACTED_CREDENTIAL]", while a 16-digit number with spaces or
            // hyphens becomes "[REDACTED_CARD]".
            for ((pattern, replacement) in piiPatterns) {
                result = pattern.replace(result, replacement)
            }
            return result
        }
    }
}
