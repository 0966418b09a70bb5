package com.garlalin.agent.android.state

/**
 * Usage of one plan period: messages used of the period's maximum, and when the count resets
 * (server time text, null when unknown).
 */
data class UsagePeriodSnapshot(
    val used: Int,
    val max: Int,
    val resetsAt: String? = null,
)
