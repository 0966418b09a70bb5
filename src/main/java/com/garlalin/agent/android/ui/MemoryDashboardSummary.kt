/*
 * Immutable dashboard counts and recent entry texts, each defaulting to zero or empty.
 */
package com.garlalin.agent.android.ui

data class MemoryDashboardSummary(
    val totalEntries: Int = 0,
    val uniqueTags: Int = 0,
    val averageImportancePercent: Int = 0,
    val recentEntries: List<String> = emptyList(),
)
