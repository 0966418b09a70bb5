package com.garlalin.agent.android.state

/**
 * What starts a workflow: type is "manual", "schedule" or "event"; schedule holds the schedule
 * expression (e.g. "every 30m") and eventName the event for event triggers.
 */
data class WorkflowTriggerDefinition(
    val type: String,
    val schedule: String? = null,
    val eventName: String? = null,
)
