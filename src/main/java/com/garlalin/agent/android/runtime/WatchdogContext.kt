package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/** User message and transcript passed to the watchdog. */
@Serializable
data class WatchdogContext(val userMessage: String, val transcript: String, val messageCount: Int)
