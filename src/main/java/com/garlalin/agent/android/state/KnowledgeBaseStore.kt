/*
 * Declares the knowledge base contract and two text helpers. splitKnowledgeChunks packs paragraphs
 * separated by blank lines into chunks of at most 800 characters. tokenizeKnowledge reduces text
 * to a set of lowercase word tokens.
 */
package com.garlalin.agent.android.state

interface KnowledgeBaseStore {
    fun addDocument(name: String, content: String): KnowledgeDocument
    fun listDocuments(): List<KnowledgeDocument>
    fun readDocument(id: String): KnowledgeDocument?
    fun removeDocument(id: String): Boolean
    fun query(query: String, limit: Int = 5): List<KnowledgeQueryResult>
    fun stats(): KnowledgeBaseStats
}

internal fun splitKnowledgeChunks(content: String): List<KnowledgeChunk> {
    val normalized = content.trim()
    if (normalized.isEmpty()) return emptyList()

    val paragraphs = normalized.split(Regex("""\n\s*\n"""))
        .map(String::trim)
        .filter(String::isNotEmpty)

    val maxChunkLength = 800
    val rawChunks = mutableListOf<String>()
    val current = StringBuilder()

    fun flushCurrent() {
        if (current.isNotBlank()) {
            rawChunks += current.toString().trim()
            current.clear()
        }
    }

    paragraphs.forEach { paragraph ->
        if (paragraph.length > maxChunkLength) {
            flushCurrent()
            paragraph.chunked(maxChunkLength).forEach { chunk ->
                rawChunks += chunk.trim()
            }
            return@forEach
        }

        if (current.isEmpty()) {
            current.append(paragraph)
            return@forEach
        }

        // The 2 counts the blank-line separator: 500 pending plus a 298-character paragraph fits
        // exactly, but 299 starts a new chunk.
        if (current.length + 2 + paragraph.length > maxChunkLength) {
            flushCurrent()
            current.append(paragraph)
        } else {
            current.append("\n\n").append(paragraph)
        }
    }

    flushCurrent()

    return rawChunks.mapIndexed { index, text ->
        KnowledgeChunk(index = index, text = text)
    }
}

/**
 * For example, "Hi, a C_3 test!" yields {"hi","c_3","test"}, and repeated words appear once.
 */
internal fun tokenizeKnowledge(text: String): Set<String> {
    return text.lowercase()
        .split(Regex("""[^\p{L}\p{N}_]+"""))
        .map(String::trim)
        .filter { it.length >= 2 }
        .toSet()
}
