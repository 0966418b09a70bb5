package com.garlalin.agent.android.core.runtime

/**
 * Opaque token returned when a lane slot is acquired.
 */
data class LaneToken internal constructor(
    val lane: LaneType,
    internal val generation: Int,
)
