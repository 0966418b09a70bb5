/*
 * Keeps memory entries in a list that mirrors a JSON file, loading the file once at construction
 * and rewriting the whole file after each change. Every public operation synchronizes on the store
 * instance, so in-memory changes and their write-back happen under one lock. Recall scores entries
 * by token overlap with the query plus importance, recency and usage boosts, then raises the
 * access count of the entries it returns. Those counts feed later rankings and the prune rule.
 * Records are encoded and decoded field by field, with defaults filling absent fields.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileMemoryStore(
    private val file: File,
) : MemoryStore {
    private val json =
        Json {
            prettyPrint = true
            ignoreUnknownKeys = true
        }
    /**
     * Must stay below json, because loadEntries reads that property while the constructor runs.
     */
    private val entries = loadEntries().toMutableList()

    override fun store(
        content: String,
        tags: List<String>,
        importance: Double,
        sourceConversationId: String?,
    ): MemoryEntry =
        synchronized(this) {
            // Trimming, dropping blanks and de-duplicating (case-sensitive) turns [" a", "a", ""]
            // into ["a"].
            val normalizedTags =
                tags
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .distinct()
            val entry =
                MemoryEntry(
                    content = content.trim(),
                    tags = normalizedTags,
                    importance = importance.coerceIn(0.0, 1.0),
                    sourceConversationId = sourceConversationId,
                )
            entries += entry
            persist()
            entry
        }

    override fun recall(
        query: String,
        limit: Int,
    ): List<MemoryRecallResult> =
        synchronized(this) {
            val queryTokens = tokenize(query)
            // An empty query returns early, so no access counts change.
            if (queryTokens.isEmpty()) return emptyList()

            val now = Instant.now()
            val ranked =
                entries
                    .mapNotNull { entry ->
                        val entryTokens = tokenize("${entry.content} ${entry.tags.joinToString(" ")}")
                        val overlap = queryTokens.intersect(entryTokens)
                        if (overlap.isEmpty()) return@mapNotNull null
                        // Fraction of query tokens found in the entry, e.g. 2 of 4 query tokens
                        // gives 0.5.
                        val lexicalScore = overlap.size.toDouble() / queryTokens.size.coerceAtLeast(1)
                        val freshnessHours = Duration.between(entry.createdAt, now).toHours().coerceAtLeast(0)
                        // The raw value is 1.0 for a new entry, and the cap holds it at 0.25 until
                        // 216 whole hours (1/(1+3)). After that it decays, e.g. 288 hours gives
                        // 0.2.
                        val freshnessBoost = (1.0 / (1.0 + (freshnessHours / 72.0))).coerceIn(0.0, 0.25)
                        // Two accesses add 0.1, and three or more reach the 0.15 cap. The score
                        // therefore tops out at 0.6 + 0.25 + 0.25 + 0.15 = 1.25.
                        val accessBoost = (entry.accessCount / 20.0).coerceIn(0.0, 0.15)
                        // Weighted mix of token overlap, importance, recency and usage
                        val score =
                            (0.6 * lexicalScore) +
                                (0.25 * entry.importance) +
                                freshnessBoost +
                                accessBoost
                        MemoryRecallResult(entry = entry, score = score)
                    }.sortedByDescending { it.score }
                    .take(limit.coerceIn(1, 50))

            if (ranked.isNotEmpty()) {
                // Only the returned entries are marked as used. All of them get the same
                // timestamp, and each is replaced by a copy with an incremented access count.
                val touchedIds = ranked.map { it.entry.id }.toSet()
                val updatedAt = Instant.now()
                for (index in entries.indices) {
                    val item = entries[index]
                    if (item.id in touchedIds) {
                        entries[index] = item.copy(updatedAt = updatedAt, accessCount = item.accessCount + 1)
                    }
                }
                persist()
            }

            ranked
        }

    override fun list(
        limit: Int,
        offset: Int,
    ): List<MemoryEntry> =
        synchronized(this) {
            // Newest first, and a negative offset is treated as 0.
            entries
                .sortedByDescending { it.createdAt }
                .drop(offset.coerceAtLeast(0))
                .take(limit.coerceIn(1, 50))
        }

    override fun delete(id: String): Boolean =
        synchronized(this) {
            val removed = entries.removeAll { it.id == id }
            if (removed) persist()
            removed
        }

    override fun searchByTag(
        tag: String,
        limit: Int,
    ): List<MemoryEntry> =
        synchronized(this) {
            // Matching ignores case. Only the query tag is trimmed here, because stored tags were
            // trimmed when they were added.
            val target = tag.trim().lowercase()
            entries
                .filter { entry -> entry.tags.any { it.lowercase() == target } }
                .sortedByDescending { it.createdAt }
                .take(limit.coerceIn(1, 50))
        }

    override fun stats(): MemoryStats =
        synchronized(this) {
            // Returns the default stats rather than averaging an empty list.
            if (entries.isEmpty()) {
                return MemoryStats()
            }
            MemoryStats(
                totalCount = entries.size,
                averageImportance = entries.map { it.importance }.average(),
                uniqueTagCount = entries.flatMap { it.tags }.map { it.lowercase() }.toSet().size,
            )
        }

    override fun clear() {
        synchronized(this) {
            entries.clear()
            persist()
        }
    }

    override fun prune(maxAgeDays: Int): Int =
        synchronized(this) {
            // A maxAgeDays below 1 is treated as 1 day.
            val threshold = Instant.now().minus(Duration.ofDays(maxAgeDays.toLong().coerceAtLeast(1)))
            val before = entries.size
            // All three conditions must hold. For example, with maxAgeDays 7, a 10-day-old entry
            // with importance 0.5 and one access is removed, but the same entry with two accesses
            // stays.
            entries.removeAll { entry ->
                entry.createdAt.isBefore(threshold) && entry.importance < 0.6 && entry.accessCount <= 1
            }
            val removed = before - entries.size
            if (removed > 0) persist()
            removed
        }

    private fun loadEntries(): List<MemoryEntry> {
        if (!file.exists()) return emptyList()
        // Any read or parse failure, including a non-object element in the array, yields an empty
        // store. The next change then overwrites the file with only the entries held in memory.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            val array = root["entries"] as? JsonArray ?: return emptyList()
            // Records lacking a string id or content are skipped individually.
            array.mapNotNull { encoded ->
                decodeEntry(encoded.jsonObject)
            }
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // Creates missing parent directories so the first write can succeed.
        file.parentFile?.mkdirs()
        val root =
            buildJsonObject {
                put(
                    "entries",
                    buildJsonArray {
                        // The file lists entries newest first, independent of the in-memory order.
                        entries.sortedByDescending { it.createdAt }.forEach { entry ->
                            add(encodeEntry(entry))
                        }
                    },
                )
            }
        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }

    private fun encodeEntry(entry: MemoryEntry): JsonObject =
        buildJsonObject {
            put("id", JsonPrimitive(entry.id))
            put("content", JsonPrimitive(entry.content))
            put(
                "tags",
                buildJsonArray {
                    entry.tags.forEach { tag -> add(JsonPrimitive(tag)) }
                },
            )
            put("importance", JsonPrimitive(entry.importance))
            put("createdAt", JsonPrimitive(entry.createdAt.toString()))
            put("updatedAt", JsonPrimitive(entry.updatedAt.toString()))
            put("accessCount", JsonPrimitive(entry.accessCount))
            // A null source is written as an empty string, and decodeEntry turns a blank value
            // back into null.
            put("sourceConversationId", JsonPrimitive(entry.sourceConversationId ?: ""))
        }

    private fun decodeEntry(root: JsonObject): MemoryEntry? {
        val id = root["id"].stringOrNull() ?: return null
        val content = root["content"].stringOrNull() ?: return null
        val tags = root["tags"]?.jsonArray?.mapNotNull { it.stringOrNull() } ?: emptyList()
        // A missing importance defaults to 0.8 and is not clamped on load, unlike in store.
        val importance = root["importance"].doubleOrNull() ?: 0.8
        val createdAt = root["createdAt"].instantOrNull() ?: Instant.now()
        // Without updatedAt, the stored createdAt is used, and failing that the current time.
        val updatedAt = root["updatedAt"].instantOrNull() ?: (root["createdAt"].instantOrNull() ?: Instant.now())
        val accessCount = root["accessCount"].intOrNull() ?: 0
        val sourceConversationId = root["sourceConversationId"].stringOrNull()?.takeIf { it.isNotBlank() }
        return MemoryEntry(
            id = id,
            content = content,
            tags = tags,
            importance = importance,
            createdAt = createdAt,
            updatedAt = updatedAt,
            accessCount = accessCount,
            sourceConversationId = sourceConversationId,
        )
    }
}
