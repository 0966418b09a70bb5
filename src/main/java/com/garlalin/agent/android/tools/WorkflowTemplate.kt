/*
 * Names and describes a workflow template, and builds its definition on demand through a lambda.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.WorkflowDefinition

internal data class WorkflowTemplate(
    val name: String,
    val description: String,
    val build: () -> WorkflowDefinition,
)
