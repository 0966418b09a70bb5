/*
 * Pairs a memory entry with the score it received for a recall query.
 */
package com.garlalin.agent.android.state

data class MemoryRecallResult(
    val entry: MemoryEntry,
    val score: Double,
)
