/*
 * Feeds text into a vector store for similarity search, and reads it back as scored results or as
 * a context block ready for a prompt. Memories go to both the vector store and the structured
 * memory store. Conversation summaries and document chunks go only to the vector store, with
 * metadata that identifies them. Re-indexing a document first removes its old chunks, so repeated
 * calls replace them instead of duplicating them.
 */
package com.garlalin.agent.android.storage

import com.garlalin.agent.android.state.MemoryStore
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

@Suppress("unused")
class SemanticMemory(
    private val vectorStore: VectorStore,
    private val memoryStore: MemoryStore,
    private val embeddingService: EmbeddingService = EmbeddingService(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    /** Add a memory to both vector store and structured memory */
    suspend fun addMemory(
        text: String,
        source: VectorSource = VectorSource.MEMORY,
        metadata: Map<String, String> = emptyMap(),
        tags: List<String> = emptyList(),
        importance: Double = 0.5,
    ) {
        // Store in vector DB for semantic search
        vectorStore.addWithAutoEmbed(text = text, source = source, metadata = metadata)
        // Also store in structured memory
        memoryStore.store(text, tags, importance)
    }

    /** Index a conversation summary for semantic retrieval */
    suspend fun indexConversation(conversationId: String, title: String, summary: String) {
        // The title is folded into the embedded text, so searches can match on it as well as on
        // the summary.
        val text = "Conversation '$title': $summary"
        vectorStore.addWithAutoEmbed(
            text = text,
            source = VectorSource.CONVERSATION,
            metadata =
                mapOf("conversation_id" to conversationId, "title" to title, "type" to "conversation_summary"),
        )
    }

    /** Index document text for RAG */
    suspend fun indexDocument(
        documentId: String,
        name: String,
        text: String,
        chunkSize: Int = 1000,
        chunkOverlap: Int = 200,
    ) {
        // Remove this document's existing chunks
        vectorStore.removeBySource(VectorSource.DOCUMENT, documentId)

        // Chunk the text
        val chunks = chunkText(text, chunkSize, chunkOverlap)
        // Each chunk is stored as a separate entry, and its chunk_index records its order in the
        // text.
        chunks.forEachIndexed { index, chunk ->
            vectorStore.addWithAutoEmbed(
                text = chunk,
                source = VectorSource.DOCUMENT,
                metadata =
                    mapOf(
                        "document_id" to documentId,
                        "document_name" to name,
                        "chunk_index" to index.toString(),
                    ),
            )
        }
    }

    /** Semantic search across all stored knowledge */
    suspend fun search(
        query: String,
        limit: Int = 5,
        minSimilarity: Float = 0.15f,
        sourceFilter: VectorSource? = null,
    ): List<SemanticSearchResult> {
        val results =
            vectorStore.searchByText(
                query,
                limit,
                minSimilarity,
                sourceFilter,
            )

        // Results keep the vector store's order; the chunk's text, source and metadata are carried
        // over with the score.
        return results.map { scored ->
            SemanticSearchResult(
                text = scored.chunk.text,
                similarity = scored.similarity,
                source = scored.chunk.source,
                metadata = scored.chunk.metadata,
            )
        }
    }

    /** Get relevant context for a message */
    suspend fun recallForMessage(message: String, limit: Int = 5): String? {
        // Uses a stricter 0.2 threshold than the 0.15 default in search, and returns null when
        // nothing passes so callers can omit the block.
        val results = search(message, limit, minSimilarity = 0.2f)
        if (results.isEmpty()) return null

        // Produces lines such as "- [document] text…" between the tags, and the trailing newline
        // is trimmed off.
        return buildString {
            appendLine("<memory_context>")
            // Each entry is cut to 500 characters, and Locale.ROOT keeps the lowercased source
            // label the same in every device locale.
            results.forEach { r ->
                appendLine("- [${r.source.name.lowercase(Locale.ROOT)}] ${r.text.take(500)}")
            }
            appendLine("</memory_context>")
        }
            .trim()
    }

    /** Get stats about stored knowledge */
    fun stats(): VectorStoreStats = vectorStore.stats()

    /** Clear all semantic memory */
    fun clear() = vectorStore.clear()

    private fun chunkText(text: String, chunkSize: Int, overlap: Int): List<String> {
        // Text no longer than one chunk, including empty text, is returned whole as a single
        // chunk.
        if (text.length <= chunkSize) return listOf(text)
        val chunks = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            val end = (start + chunkSize).coerceAtMost(text.length)
            chunks.add(text.substring(start, end))
            // Windows advance by chunkSize minus overlap: with the defaults and 2500 characters,
            // starts are 0, 800, 1600 and 2400, giving four chunks, the last 100 characters long.
            start += chunkSize - overlap
        }
        return chunks
    }
}
