/*
 * Outcome of one workflow run: success flag, output text, executed node count and error messages.
 */
package com.garlalin.agent.android.tools

data class WorkflowExecutionResult(
    val success: Boolean,
    val output: String,
    val nodesExecuted: Int,
    val errors: List<String> = emptyList(),
)
