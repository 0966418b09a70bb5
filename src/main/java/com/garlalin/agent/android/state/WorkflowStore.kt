/*
 * Declares storage for workflow definitions and their run history, with run records read back per
 * workflow id.
 */
package com.garlalin.agent.android.state

interface WorkflowStore {
    fun list(): List<WorkflowDefinition>

    fun get(idOrPrefix: String): WorkflowDefinition?

    fun upsert(workflow: WorkflowDefinition)

    fun delete(idOrPrefix: String): WorkflowDefinition?

    fun recordRun(record: WorkflowRunRecord)

    fun runs(workflowId: String): List<WorkflowRunRecord>

    fun lastRun(workflowId: String): WorkflowRunRecord?
}
