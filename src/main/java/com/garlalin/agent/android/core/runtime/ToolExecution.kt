/*
 * Pairs a tool call request with the result its execution returned.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.tool.ToolResult

data class ToolExecution(val call: ToolCallRequest, val result: ToolResult)
