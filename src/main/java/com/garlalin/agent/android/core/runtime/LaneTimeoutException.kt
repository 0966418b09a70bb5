package com.garlalin.agent.android.core.runtime

/**
 * Thrown when acquiring a lane token times out.
 */
class LaneTimeoutException(
    val lane: LaneType,
    val timeoutSeconds: Int,
) : Exception("Lane '${lane.name}' acquisition timed out after ${timeoutSeconds}s")
