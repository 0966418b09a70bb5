/*
 * Pairs a calculation's expression with its result as one history record.
 */
package com.garlalin.agent.android.tools

internal data class CalculationHistoryEntry(
    val expression: String,
    val result: String
)
