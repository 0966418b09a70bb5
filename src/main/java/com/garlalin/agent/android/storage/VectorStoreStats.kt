/*
 * Holds per-source chunk counts and the storage file size reported by VectorStore.stats.
 */
package com.garlalin.agent.android.storage

data class VectorStoreStats(
    val totalChunks: Int,
    val memoryChunks: Int,
    val conversationChunks: Int,
    val documentChunks: Int,
    val skillChunks: Int,
    val dbSizeBytes: Long
)
