/*
 * Executes a workflow definition with an optional map of initial context values and returns its
 * outcome.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.WorkflowDefinition

interface WorkflowRunner {
    suspend fun execute(workflow: WorkflowDefinition, initialContext: Map<String, String> = emptyMap()): WorkflowExecutionResult
}
