package com.garlalin.agent.android.runtime

/**
 * HeartbeatContext - Context of a heartbeat
 */
data class HeartbeatContext(
    val timestampMs: Long,
    val isCheckIn: Boolean       // true for a check-in, false for a regular heartbeat
)
