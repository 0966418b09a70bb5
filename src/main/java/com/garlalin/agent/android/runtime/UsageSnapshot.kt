/*
 * Serializable usage record for a plan period, stamped with the current time when created.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
data class UsageSnapshot(
    val used: Int,
    val max: Int,
    val plan: String,
    val period: String,
    val resetsAtMs: Long? = null,
    val fetchedAtMs: Long = System.currentTimeMillis(),
) {
    /**
     * A fraction, not a percent: 45 of 50 gives 0.9, and a max of zero or less gives 0.0.
     */
    val percent: Double get() = if (max > 0) used.toDouble() / max else 0.0
}
