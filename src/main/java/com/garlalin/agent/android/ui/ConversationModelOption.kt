/*
 * Describes one selectable model: its provider, context window size, and whether it supports
 * vision, reasoning and tool calls.
 */
package com.garlalin.agent.android.ui

data class ConversationModelOption(
    val id: String,
    val name: String,
    val provider: String,
    val contextWindow: Int,
    val supportsVision: Boolean,
    val supportsReasoning: Boolean,
    val supportsToolCalls: Boolean,
)
