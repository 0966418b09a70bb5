/*
 * Assembles the system prompt text for a model call from a base prompt plus optional sections.
 * build takes its base from resolveBasePrompt, then appends Telegram relay instructions, a skill
 * summary list, full blocks for active skills, mesh context and connected MCP servers, in that
 * fixed order and separated by blank lines. The provider lambdas are invoked during each build, so
 * they supply current values each time. A null provider or empty result omits its section.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.model.Conversation

class SystemPromptBuilder(
    private val extensionsStore: com.garlalin.agent.android.state.ExtensionsStore,
    private val meshGateway: com.garlalin.agent.android.mesh.MeshGateway? = null,
    private val agentRegistryProvider: (() -> AgentRegistry?)? = null,
    private val telegramRelaySettingsProvider: (() -> com.garlalin.agent.android.state.TelegramRelaySettings?)? = null
) {
    fun build(
        config: AgentConfig,
        conversation: Conversation? = null,
        latestUserMessage: String = ""
    ): String {
        val basePrompt = resolveBasePrompt(config, conversation)
        // A null conversation passes an empty list of enabled skill names, leaving selection to
        // the store.
        val promptContext = extensionsStore.resolvePromptSkills(
            latestUserMessage = latestUserMessage,
            enabledSkillNames = conversation?.enabledSkillNames.orEmpty(),
            skillsEnabled = config.enableSkills
        )

        return buildString {
            append(basePrompt)

            // Append Telegram relay custom system instructions if this is a Telegram-linked conversation
            if (conversation?.channelConfigId == "__telegram_user_relay__") {
                val relaySettings = telegramRelaySettingsProvider?.invoke()
                if (!relaySettings?.customInstructions.isNullOrBlank()) {
                    append("\n\n<telegram_relay_instructions>\n")
                    // The assertions hold because the check above already excluded null and blank
                    // instructions.
                    append(relaySettings!!.customInstructions!!.trim())
                    append("\n</telegram_relay_instructions>")
                }
            }

            if (promptContext.availableSkills.isNotEmpty()) {
                append("\n\n<available_skills>\n")
                append(
                    promptContext.availableSkills.joinToString(separator = "\n") { skill ->
                        skill.asSummaryEntry(isActive = promptContext.activeSkills.any { it.name == skill.name })
                    }
                )
                append("\n</available_skills>")
            }

            // Active skills get their full block after the summary list.
            promptContext.activeSkills.forEach { skill ->
                append("\n\n")
                append(skill.asSystemPromptBlock())
            }

            meshGateway?.buildPromptContext()?.takeIf { it.isNotBlank() }?.let {
                append("\n\n")
                append(it)
            }

            val connectedServers = conversation?.enabledMcpServers.orEmpty()
            if (connectedServers.isNotEmpty()) {
                // A server appears only if the conversation names it and the store has it enabled;
                // names that the store lacks are dropped.
                val relevant = extensionsStore.listMcpServers().filter {
                    it.name in connectedServers && it.isEnabled
                }
                if (relevant.isNotEmpty()) {
                    append("\n\n<connected_mcp_servers>\n")
                    relevant.forEach { server ->
                        append("- ${server.name}: ${server.url}\n")
                    }
                    append("</connected_mcp_servers>")
                }
            }
        }.trim()
    }

    /**
     * Precedence is a non-blank conversation prompt, then a non-default assigned agent's prompt,
     * then the config prompt, then DEFAULT_SYSTEM_PROMPT. For example, with a blank conversation
     * prompt, agentId "default" and the config prompt " Be brief ", the result is "Be brief".
     */
    private fun resolveBasePrompt(config: AgentConfig, conversation: Conversation?): String {
        val conversationPrompt = conversation?.systemPrompt?.takeIf { it.isNotBlank() }?.trim()
        if (!conversationPrompt.isNullOrBlank()) {
            return conversationPrompt
        }

        val assignedAgentId = conversation?.agentId
        // The id "default" skips the registry. A missing provider, an unknown agent or a blank
        // agent prompt falls through to the config.
        if (assignedAgentId != null && assignedAgentId != "default") {
            val assignedDefinition = agentRegistryProvider?.invoke()?.agent(assignedAgentId)
            if (!assignedDefinition?.systemPrompt.isNullOrBlank()) {
                return assignedDefinition!!.systemPrompt!!.trim()
            }
        }

        if (config.systemPrompt.isNotBlank()) {
            return config.systemPrompt.trim()
        }

        return DEFAULT_SYSTEM_PROMPT
    }

    companion object {
        const val DEFAULT_SYSTEM_PROMPT =
            "You are Spectrion, an AI agent. Use the available tools to act instead of narrating. Only call tools when needed — don't describe plans, just execute them."
    }
}
