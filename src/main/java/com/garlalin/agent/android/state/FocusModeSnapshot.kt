/*
 * Holds focus-mode state. By default it is inactive, has no end time or auto-reply, mutes channels
 * and does not pause them.
 */
package com.garlalin.agent.android.state

data class FocusModeSnapshot(
    val isActive: Boolean = false,
    val endTimeEpochMillis: Long? = null,
    val autoReply: String? = null,
    val muteChannels: Boolean = true,
    val pauseChannels: Boolean = false,
)
