/*
 * Declares the store for skills, MCP servers and plugins. Skills are fetched, removed and toggled
 * by name. resolvePromptSkills turns the latest user message into a SkillPromptContext. Plugins
 * can only be listed and upserted.
 */
package com.garlalin.agent.android.state

interface ExtensionsStore {
    /**
     * Returns all three extension lists together as one ExtensionsSnapshot.
     */
    fun snapshot(): ExtensionsSnapshot

    fun listSkills(): List<AndroidSkillDefinition>

    fun getSkill(name: String): AndroidSkillDefinition?

    fun upsertSkill(skill: AndroidSkillDefinition)

    fun removeSkill(name: String): Boolean

    /**
     * The result is nullable, so callers must handle getting no skill back.
     */
    fun toggleSkill(name: String, enabled: Boolean): AndroidSkillDefinition?

    fun resolvePromptSkills(
        latestUserMessage: String,
        enabledSkillNames: List<String> = emptyList(),
        skillsEnabled: Boolean = true,
    ): SkillPromptContext

    fun listMcpServers(): List<AndroidMcpServerConfig>

    fun upsertMcpServer(server: AndroidMcpServerConfig)

    fun removeMcpServer(name: String): Boolean

    fun listPlugins(): List<AndroidPluginRecord>

    fun upsertPlugin(record: AndroidPluginRecord)
}

private const val MAX_AUTO_ACTIVE_SKILLS = 3
