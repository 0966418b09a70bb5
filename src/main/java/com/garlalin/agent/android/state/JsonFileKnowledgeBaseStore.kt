/*
 * Keeps knowledge documents in memory, backed by one JSON file that is read once at construction
 * and rewritten in full after each add or successful remove. Every public method locks on the
 * store instance, so edits, scoring and file writes never interleave. Queries score each chunk by
 * how many query tokens it shares, add a bonus for tokens in the document's name, and return the
 * best few.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlin.math.max

internal class JsonFileKnowledgeBaseStore(private val file: File) : KnowledgeBaseStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Must stay declared after json: property initializers run in order, so loadDocuments would
     * otherwise see an uninitialized json.
     */
    private val documents: MutableList<KnowledgeDocument> = loadDocuments().toMutableList()

    override fun addDocument(name: String, content: String): KnowledgeDocument = synchronized(this) {
        val document = KnowledgeDocument(
            name = name.trim(),
            content = content.trim(),
        )
        // Names are unique ignoring case after trimming, so adding " Notes" replaces an existing
        // "notes" document instead of creating a duplicate.
        documents.removeAll { existing -> existing.name.equals(document.name, ignoreCase = true) }
        documents += document
        persist()
        document
    }

    override fun query(query: String, limit: Int): List<KnowledgeQueryResult> = synchronized(this) {
        val queryTokens = tokenizeKnowledge(query)
        // This returns from query itself, because synchronized is inline; a query with no tokens
        // yields no results.
        if (queryTokens.isEmpty()) return emptyList()

        // The limit is clamped to 1..20, so a limit of 0 still returns up to one result and a
        // limit of 50 returns at most 20.
        documents
            .flatMap { document ->
                val titleTokens = tokenizeKnowledge(document.name)
                document.chunks.mapNotNull { chunk ->
                    val chunkTokens = tokenizeKnowledge(chunk.text)
                    val overlap = queryTokens.intersect(chunkTokens).size
                    if (overlap == 0) return@mapNotNull null
                    // Share of query tokens found in the chunk, plus a bonus per query token in the title.
                    val lexical = overlap.toDouble() / max(queryTokens.size, 1)
                    val titleBoost = queryTokens.intersect(titleTokens).size.toDouble() * 0.15
                    // Example: a 4-token query with 2 tokens in the chunk and 1 in the title
                    // scores 2/4 + 0.15 = 0.65. Every matching chunk of a document gets the same
                    // title bonus.
                    KnowledgeQueryResult(
                        document = document,
                        chunk = chunk,
                        score = lexical + titleBoost,
                    )
                }
            }
            .sortedByDescending { result -> result.score }
            .take(limit.coerceIn(1, 20))
    }

    override fun listDocuments(): List<KnowledgeDocument> = synchronized(this) {
        documents.sortedByDescending { document -> document.addedAt }
    }

    override fun readDocument(id: String): KnowledgeDocument? = synchronized(this) {
        documents.firstOrNull { document -> document.id == id }
    }

    /**
     * The file is rewritten only when a document was actually removed.
     */
    override fun removeDocument(id: String): Boolean = synchronized(this) {
        val removed = documents.removeAll { document -> document.id == id }
        if (removed) {
            persist()
        }
        removed
    }

    override fun stats(): KnowledgeBaseStats = synchronized(this) {
        KnowledgeBaseStats(
            totalDocuments = documents.size,
            totalChunks = documents.sumOf { document -> document.chunkCount },
            totalCharacters = documents.sumOf { document -> document.size },
        )
    }

    private fun loadDocuments(): List<KnowledgeDocument> {
        if (!file.exists()) return emptyList()
        // Any read or parse failure yields an empty store, and the next persist then overwrites
        // the file with only the in-memory documents.
        return runCatching {
            val root: JsonObject = json.parseToJsonElement(file.readText()).jsonObject
            // Array items that are not objects, or that decodeDocument rejects, are skipped.
            root["documents"]?.jsonArray
                ?.mapNotNull { item -> (item as? JsonObject)?.let { decodeDocument(it) } }
                .orEmpty()
        }.getOrDefault(emptyList())
    }

    private fun persist() {
        // Creates missing parent directories so that writeText can create the file.
        file.parentFile?.mkdirs()
        val root = buildJsonObject {
            put(
                "documents",
                buildJsonArray {
                    // Saved newest first, the same order listDocuments returns.
                    documents
                        .sortedByDescending { document -> document.addedAt }
                        .forEach { document -> add(encodeDocument(document)) }
                },
            )
        }
        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }

    private fun encodeDocument(document: KnowledgeDocument): JsonObject = buildJsonObject {
        put("id", JsonPrimitive(document.id))
        put("name", JsonPrimitive(document.name))
        put("content", JsonPrimitive(document.content))
        // Instant.toString writes the time as an ISO-8601 UTC string.
        put("addedAt", JsonPrimitive(document.addedAt.toString()))
    }

    private fun decodeDocument(root: JsonObject): KnowledgeDocument? {
        // Entries missing an id, name or content are dropped.
        val id = root["id"].stringOrNull() ?: return null
        val name = root["name"].stringOrNull() ?: return null
        val content = root["content"].stringOrNull() ?: return null
        // When no timestamp can be read, the document is stamped with the load time.
        val addedAt = root["addedAt"].instantOrNull() ?: Instant.now()
        return KnowledgeDocument(
            id = id,
            name = name,
            content = content,
            addedAt = addedAt,
        )
    }
}
