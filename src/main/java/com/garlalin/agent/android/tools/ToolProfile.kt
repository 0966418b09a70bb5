/*
 * Defines named tool-access profiles as allow and deny lists, with fixed presets in the companion
 * that can be looked up by name. A tool is checked against a profile through isAllowed, and FULL
 * is the only preset marked as default.
 */
package com.garlalin.agent.android.tools

/** Predefined tool profiles. */
data class ToolProfile(
    val name: String,
    val displayName: String,
    val allowedTools: Set<String>? = null, // null = all allowed
    val deniedTools: Set<String> = emptySet(),
    val isDefault: Boolean = false
) {
    /**
     * The deny list wins over everything else. After that, a null allow list admits any tool and a
     * set admits only its members, so NONE's empty set rejects every tool and MINIMAL rejects
     * 'file_manager'.
     */
    fun isAllowed(toolName: String): Boolean {
        if (toolName in deniedTools) return false
        val allowed = allowedTools ?: return true
        return toolName in allowed
    }
    
    companion object {
        val FULL = ToolProfile("full", "Full", isDefault = true)
        val MINIMAL = ToolProfile("minimal", "Minimal", allowedTools = setOf(
            "web_search", "web_fetch", "calculator", "date_time", "memory",
            "knowledge_base", "self_config"
        ))
        val NONE = ToolProfile("none", "No Tools", allowedTools = emptySet())
        val CODE_FOCUSED = ToolProfile("code", "Code Focused", allowedTools = setOf(
            "web_search", "web_fetch", "file_manager", "create_tool",
            "calculator", "date_time", "memory", "knowledge_base",
            "tool_catalog", "self_config"
        ))
        val RESEARCH_FOCUSED = ToolProfile("research", "Research Focused", allowedTools = setOf(
            "web_search", "web_fetch", "deep_research", "memory",
            "knowledge_base", "notes", "file_manager", "pdf_tool",
            "calculator", "date_time"
        ))
        val ALL_PROFILES = listOf(FULL, MINIMAL, NONE, CODE_FOCUSED, RESEARCH_FOCUSED)
        
        /**
         * Exact, case-sensitive match on name across ALL_PROFILES; an unknown name gives null.
         */
        fun byName(name: String): ToolProfile? = ALL_PROFILES.find { it.name == name }
    }
}
