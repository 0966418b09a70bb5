/*
 * Summarises a store's entries; the default values describe an empty store.
 */
package com.garlalin.agent.android.state

data class MemoryStats(
    val totalCount: Int = 0,
    val averageImportance: Double = 0.0,
    val uniqueTagCount: Int = 0,
)
