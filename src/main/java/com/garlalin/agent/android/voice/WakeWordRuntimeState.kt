package com.garlalin.agent.android.voice

/**
 * The phases of wake-word listening. CAPTURING covers the command that follows the wake phrase.
 */
enum class WakeWordRuntimeState {
    IDLE,
    MONITORING,
    CAPTURING,
    COOLDOWN,
    ERROR,
    UNAVAILABLE,
}
