/*
 * Carries per-call data for tool execution; conversationId defaults to null.
 */
package com.garlalin.agent.android.tools

data class ToolExecutionContext(
    val conversationId: String? = null
)
