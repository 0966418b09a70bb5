/*
 * Serializable watchdog outcome: a completion flag and an optional reason string.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
data class WatchdogResult(
    val completed: Boolean,
    val reason: String? = null,
)
