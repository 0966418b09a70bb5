/*
 * Keeps text chunks with their embeddings in an in-memory map keyed by id, mirrored to a JSON
 * file. The constructor loads the file once, and each change to the map then rewrites the whole
 * file. Embeddings are stored as Base64 strings and decoded again on every search, where cosine
 * similarity from the embedding service ranks chunks. The suspend variants embed the text first
 * and then delegate to the plain add and search.
 */
package com.garlalin.agent.android.storage

import java.io.File
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class VectorStore(
    private val storageFile: File,
    private val embeddingService: EmbeddingService = EmbeddingService()
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val chunks = mutableMapOf<String, VectorChunk>()

    init {
        load()
    }

    fun add(
        id: String = UUID.randomUUID().toString(),
        text: String,
        source: VectorSource,
        metadata: Map<String, String> = emptyMap(),
        embedding: FloatArray
    ): VectorChunk {
        val chunk = VectorChunk(
            id = id,
            text = text,
            source = source,
            metadata = metadata,
            embeddingBase64 = encodeEmbedding(embedding)
        )
        // An existing id is overwritten, so adding again with the same id replaces that chunk
        // instead of creating a duplicate.
        chunks[id] = chunk
        save()
        return chunk
    }

    suspend fun addWithAutoEmbed(
        id: String = UUID.randomUUID().toString(),
        text: String,
        source: VectorSource,
        metadata: Map<String, String> = emptyMap()
    ): VectorChunk {
        val embedding = embeddingService.embed(text)
        return add(id, text, source, metadata, embedding)
    }

    fun remove(id: String): Boolean {
        val removed = chunks.remove(id) != null
        if (removed) save()
        return removed
    }

    fun removeBySource(source: VectorSource, documentId: String? = null) {
        // With documentId null every chunk of the source matches; otherwise only chunks whose
        // metadata document_id equals it. Ids are collected first so the map is not changed while
        // its values are being iterated.
        val toRemove = chunks.values
            .filter { it.source == source && (documentId == null || it.metadata["document_id"] == documentId) }
            .map { it.id }
        toRemove.forEach { chunks.remove(it) }
        if (toRemove.isNotEmpty()) save()
    }

    fun search(
        queryEmbedding: FloatArray,
        limit: Int = 5,
        minSimilarity: Float = 0.1f,
        sourceFilter: VectorSource? = null
    ): List<VectorSearchResult> {
        var candidates = chunks.values.toList()

        if (sourceFilter != null) {
            candidates = candidates.filter { it.source == sourceFilter }
        }

        // Every candidate is decoded and scored in a full scan; for example, similarities 0.9,
        // 0.05 and 0.4 with minSimilarity 0.1 and limit 1 return only the 0.9 chunk.
        return candidates
            .map { chunk ->
                val chunkEmbedding = decodeEmbedding(chunk.embeddingBase64)
                val similarity = embeddingService.cosineSimilarity(queryEmbedding, chunkEmbedding)
                VectorSearchResult(chunk, similarity)
            }
            .filter { it.similarity >= minSimilarity }
            .sortedByDescending { it.similarity }
            .take(limit)
    }

    suspend fun searchByText(
        query: String,
        limit: Int = 5,
        minSimilarity: Float = 0.1f,
        sourceFilter: VectorSource? = null
    ): List<VectorSearchResult> {
        val queryEmbedding = embeddingService.embed(query)
        return search(queryEmbedding, limit, minSimilarity, sourceFilter)
    }

    fun count(): Int = chunks.size

    fun countBySource(source: VectorSource): Int =
        chunks.values.count { it.source == source }

    /**
     * dbSizeBytes is the storage file's length, or 0 before the file has been written.
     */
    fun stats(): VectorStoreStats = VectorStoreStats(
        totalChunks = chunks.size,
        memoryChunks = countBySource(VectorSource.MEMORY),
        conversationChunks = countBySource(VectorSource.CONVERSATION),
        documentChunks = countBySource(VectorSource.DOCUMENT),
        skillChunks = countBySource(VectorSource.SKILL),
        dbSizeBytes = if (storageFile.exists()) storageFile.length() else 0L
    )

    fun clear() {
        chunks.clear()
        save()
    }

    private fun save() {
        try {
            storageFile.parentFile?.mkdirs()
            // Any exception is swallowed, so a failed write leaves the change only in memory.
            storageFile.writeText(json.encodeToString(ListSerializer(VectorChunk.serializer()), chunks.values.toList()))
        } catch (_: Throwable) {}
    }

    private fun load() {
        if (!storageFile.exists()) return
        try {
            // A missing file returns early, and an unreadable or malformed file is ignored,
            // leaving the store empty.
            val loaded = json.decodeFromString(ListSerializer(VectorChunk.serializer()), storageFile.readText())
            chunks.clear()
            loaded.forEach { chunks[it.id] = it }
        } catch (_: Throwable) {}
    }

    // Packs each float as four little-endian bytes, then Base64-encodes the result.
    private fun encodeEmbedding(embedding: FloatArray): String {
        // A 3-element embedding needs 12 bytes.
        val bytes = ByteArray(embedding.size * 4)
        for (i in embedding.indices) {
            val bits = java.lang.Float.floatToIntBits(embedding[i])
            bytes[i * 4] = (bits and 0xFF).toByte()
            bytes[i * 4 + 1] = (bits shr 8 and 0xFF).toByte()
            bytes[i * 4 + 2] = (bits shr 16 and 0xFF).toByte()
            bytes[i * 4 + 3] = (bits shr 24 and 0xFF).toByte()
        }
        return Base64.getEncoder().encodeToString(bytes)
    }

    private fun decodeEmbedding(base64: String): FloatArray {
        val bytes = Base64.getDecoder().decode(base64)
        // Reverses encodeEmbedding's byte order; integer division drops trailing bytes that don't
        // form a whole float, so 10 bytes yield 2 floats.
        val floats = FloatArray(bytes.size / 4)
        for (i in floats.indices) {
            val bits = (bytes[i * 4].toInt() and 0xFF) or
                ((bytes[i * 4 + 1].toInt() and 0xFF) shl 8) or
                ((bytes[i * 4 + 2].toInt() and 0xFF) shl 16) or
                ((bytes[i * 4 + 3].toInt() and 0xFF) shl 24)
            floats[i] = java.lang.Float.intBitsToFloat(bits)
        }
        return floats
    }
}
