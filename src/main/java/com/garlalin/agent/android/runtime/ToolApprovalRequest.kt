/*
 * Records one tool call awaiting approval; id and timestamp get fresh defaults per instance, and
 * the mutable status starts at PENDING.
 */
package com.garlalin.agent.android.runtime

import java.util.UUID

data class ToolApprovalRequest(
    val id: String = UUID.randomUUID().toString(),
    val toolName: String,
    val argumentsSummary: String,
    val agentId: String,
    val timestampMs: Long = System.currentTimeMillis(),
    var status: ApprovalStatus = ApprovalStatus.PENDING,
)
