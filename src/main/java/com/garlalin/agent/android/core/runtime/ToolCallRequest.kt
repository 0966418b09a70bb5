/*
 * Describes one tool call by its id, tool name and raw argument string.
 */
package com.garlalin.agent.android.core.runtime

data class ToolCallRequest(val id: String, val name: String, val arguments: String)
