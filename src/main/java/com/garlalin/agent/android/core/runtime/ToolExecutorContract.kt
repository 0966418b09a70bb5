/*
 * Contract for tool runners: implementers supply definitions and execute, while per-turn
 * preparation does nothing by default and parallel runs reuse execute.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

interface ToolExecutorContract {
    val definitions: List<ToolDefinition>
    suspend fun prepareForTurn(userMessage: String, conversationId: String? = null) {
    }

    suspend fun execute(call: ToolCallRequest): ToolResult
    suspend fun executeParallel(toolCalls: List<ToolCallRequest>): List<ToolExecution> =
        coroutineScope {
            // Each call runs in its own async child; results keep input order, and one thrown
            // exception cancels the others and propagates.
            toolCalls.map { call -> async { ToolExecution(call, execute(call)) } }.awaitAll()
        }
}
