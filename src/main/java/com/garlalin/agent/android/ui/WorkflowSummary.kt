/*
 * Immutable workflow record whose last-run time and trigger type default to null when omitted.
 */
package com.garlalin.agent.android.ui

data class WorkflowSummary(
    val id: String,
    val name: String,
    val description: String,
    val nodeCount: Int,
    val isEnabled: Boolean,
    val lastRunMs: Long? = null,
    val triggerType: String? = null,
)
