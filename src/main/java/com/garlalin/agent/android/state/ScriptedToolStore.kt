/*
 * Declares storage for scripted tool definitions, covering lookup, creation, transform-based
 * update, deletion, rollback and version history, plus a name-normalizing helper.
 */
package com.garlalin.agent.android.state

/**
 * Store for scripted tool definitions and their version history.
 */
interface ScriptedToolStore {
    fun listTools(): List<ScriptedToolDefinition>
    fun getTool(name: String): ScriptedToolDefinition?
    fun createTool(definition: ScriptedToolDefinition): ScriptedToolDefinition
    fun updateTool(
        name: String,
        summary: String,
        fieldsChanged: List<String>,
        transform: (ScriptedToolDefinition) -> ScriptedToolDefinition,
    ): ScriptedToolDefinition?
    fun deleteTool(name: String): Boolean
    /**
     * The default summary embeds the target, e.g. targetVersion 2 gives "Rolled back to version
     * 2".
     */
    fun rollback(
        name: String,
        targetVersion: Int,
        summary: String = "Rolled back to version $targetVersion",
    ): ScriptedToolDefinition?
    fun versionHistory(name: String): List<ScriptedToolDefinition>
}

/**
 * Trims, then replaces each character other than an ASCII letter, digit, underscore or hyphen with
 * an underscore: " my tool!" becomes "my_tool_".
 */
internal fun sanitizeName(name: String): String = name.trim().replace(Regex("[^a-zA-Z0-9_-]"), "_")
