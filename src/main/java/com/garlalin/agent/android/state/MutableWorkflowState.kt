/*
 * Mutable holder for workflow definitions and run records, both lists starting empty and visible
 * only within this module.
 */
package com.garlalin.agent.android.state

internal data class MutableWorkflowState(
    val workflows: MutableList<WorkflowDefinition> = mutableListOf(),
    val runs: MutableList<WorkflowRunRecord> = mutableListOf(),
)
