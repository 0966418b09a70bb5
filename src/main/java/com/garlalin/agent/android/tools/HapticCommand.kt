package com.garlalin.agent.android.tools

/**
 * One haptic effect: action is impact (with a style), selection, notification (with a type) or
 * custom_pattern (with intensity 0..1 and a duration in seconds).
 */
data class HapticCommand(
    val action: String,
    val style: String? = null,
    val type: String? = null,
    val intensity: Double? = null,
    val durationSeconds: Double? = null,
)
