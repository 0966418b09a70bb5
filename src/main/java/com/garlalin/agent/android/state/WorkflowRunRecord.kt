/*
 * Records one run of a workflow, matched by workflowId: success, output, errors, nodes executed
 * and an ISO-8601 time.
 */
package com.garlalin.agent.android.state

import java.time.Instant
import java.util.UUID

data class WorkflowRunRecord(
    val id: String = UUID.randomUUID().toString(),
    val workflowId: String,
    val success: Boolean,
    val output: String,
    val errors: List<String> = emptyList(),
    val nodesExecuted: Int,
    val executedAt: String = Instant.now().toString(),
)
