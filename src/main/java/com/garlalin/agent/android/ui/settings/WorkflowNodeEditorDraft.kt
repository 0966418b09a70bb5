/*
 * Node fields being edited: the type starts as "action", the label is blank and the config is
 * "{}".
 */
package com.garlalin.agent.android.ui.settings

data class WorkflowNodeEditorDraft(
    val type: String = "action",
    val label: String = "",
    val configText: String = "{}",
)
