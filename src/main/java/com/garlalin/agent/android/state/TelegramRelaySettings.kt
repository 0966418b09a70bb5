/*
 * Holds relay options; by default auto-reply is off and there are no custom instructions.
 */
package com.garlalin.agent.android.state

data class TelegramRelaySettings(
    val autoReplyEnabled: Boolean = false,
    val customInstructions: String = ""
)
