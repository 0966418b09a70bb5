package com.garlalin.agent.android.ui.settings

/**
 * The memory dashboard's counts, as MemoryDashboardViewContent reads them: indexed chunks by
 * source, their total, the store's size on disk and when it was last indexed (null: never).
 */
internal data class MemoryStats(
    val totalChunks: Int = 0,
    val memoryChunks: Int = 0,
    val conversationChunks: Int = 0,
    val documentChunks: Int = 0,
    val skillChunks: Int = 0,
    val dbSizeBytes: Long = 0L,
    val lastIndexed: String? = null,
)
