/*
 * Holds a tool call's text content and whether it reported an error.
 */
package com.garlalin.agent.android.mcp

data class McpToolExecutionResult(
    val content: String,
    val isError: Boolean,
)
