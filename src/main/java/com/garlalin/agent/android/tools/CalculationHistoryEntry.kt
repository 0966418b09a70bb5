package com.garlalin.agent.android.tools

private data class CalculationHistoryEntry(
    val expression: String,
    val result: String
)
