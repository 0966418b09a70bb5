package com.garlalin.agent.android.runtime

/**
 * Parse result with clean separation of directive and message.
 */
data class DirectiveResult(
    val directive: Directive,
    val cleanedMessage: String,
    val isTerminal: Boolean = false,
    val directResponse: String? = null
)
