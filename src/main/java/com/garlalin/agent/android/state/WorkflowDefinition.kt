/*
 * Describes a workflow as nodes, edges, an optional trigger and ISO-8601 timestamp strings.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import java.util.UUID

/**
 * Left unset, updatedAt copies createdAt, so both timestamps start equal.
 */
data class WorkflowDefinition(
    val id: String = UUID.randomUUID().toString(),
    val name: String,
    val description: String = "",
    val nodes: List<WorkflowNodeDefinition> = emptyList(),
    val edges: List<WorkflowEdgeDefinition> = emptyList(),
    val isEnabled: Boolean = true,
    val trigger: WorkflowTriggerDefinition? = null,
    val createdAt: String = Instant.now().toString(),
    val updatedAt: String = createdAt,
)
