/*
 * Zero-argument callback that passes the captured template's id to onTemplateSelect each time it
 * runs.
 */
package com.garlalin.agent.android.ui

internal class WorkflowTemplateSelect(
    private val onTemplateSelect: (String) -> Unit,
    private val template: WorkflowTemplate
) : () -> Unit {

    override fun invoke() {
        onTemplateSelect(template.id)
    }

}
