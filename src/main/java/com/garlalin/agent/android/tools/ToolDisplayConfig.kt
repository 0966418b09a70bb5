/*
 * Per-tool settings for how tool calls appear in chat; forTool derives visibility and default
 * collapse from two fixed name sets and leaves the other fields at their defaults.
 */
package com.garlalin.agent.android.tools

data class ToolDisplayConfig(
    val toolName: String,
    val showInChat: Boolean = true,
    val collapsible: Boolean = true,
    val defaultCollapsed: Boolean = false,
    val maxPreviewLines: Int = 5,
    val showDuration: Boolean = true,
    val showArguments: Boolean = false
) {
    companion object {
        fun forTool(name: String): ToolDisplayConfig {
            return ToolDisplayConfig(
                toolName = name,
                showInChat = name !in hiddenTools,
                defaultCollapsed = name in defaultCollapsedTools
            )
        }

        /**
         * Tools in this set get showInChat false, so catalog and status calls stay out of chat.
         */
        val hiddenTools = setOf("tool_catalog", "session_status")
        val defaultCollapsedTools = setOf(
            "web_fetch",
            "deep_research",
            "file_manager",
            "knowledge_base"
        )
    }
}
