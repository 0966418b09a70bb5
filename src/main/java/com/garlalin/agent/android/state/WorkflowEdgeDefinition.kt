/*
 * Connects two nodes by id, optionally labelled or tied to a conditionBranch value.
 */
package com.garlalin.agent.android.state

import java.util.UUID

data class WorkflowEdgeDefinition(
    val id: String = UUID.randomUUID().toString(),
    val fromNodeId: String,
    val toNodeId: String,
    val label: String? = null,
    val conditionBranch: String? = null,
)
