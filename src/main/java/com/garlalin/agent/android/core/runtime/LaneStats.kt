/*
 * Derives utilization as active over maxConcurrent, e.g. 3 of 8 gives 37.5; a zero limit yields
 * 0.0 instead of dividing by zero.
 */
package com.garlalin.agent.android.core.runtime

/**
 * Read-only snapshot of lane utilization statistics.
 */
data class LaneStats(
    val laneType: LaneType,
    val active: Int,
    val waiting: Int,
    val maxConcurrent: Int,
) {
    val utilizationPercent: Double
        get() = if (maxConcurrent > 0) active.toDouble() / maxConcurrent * 100 else 0.0

    val isAtCapacity: Boolean
        get() = active >= maxConcurrent
}
