/*
 * Lets the agent read and change its own stored AgentConfig through one tool call, choosing the
 * operation with an "action" argument and passing input in an optional "value". execute dispatches
 * on the action. Every set_* action except set_temperature goes through updateValue, which trims
 * the value and rejects blanks. Those setters, the toggles and set_temperature all write through
 * updateConfig, which runs a transform inside settingsStore.update. get_config and
 * list_capabilities only return text: the first built from a settings snapshot, the second a fixed
 * list. The tool keeps no state of its own besides the store reference.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.AppSettingsStore
import kotlinx.serialization.json.JsonObject

class SelfConfigTool(
    private val settingsStore: AppSettingsStore,
) : AndroidAgentTool {
    /**
     * The action enum here is also what the unknown-action error prints, so keeping it in step
     * with the branches in execute keeps that message accurate.
     */
    override val definition: ToolDefinition = ToolDefinition(
        name = "self_config",
        description = "Read and update the agent's own configuration: persona, memory, skills, system prompt, temperature and capabilities.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Config action",
                    enum = listOf(
                        "get_config",
                        "set_persona_name",
                        "set_persona_role",
                        "set_persona_style",
                        "set_system_prompt",
                        "set_user_name",
                        "toggle_memory",
                        "toggle_skills",
                        "set_temperature",
                        "list_capabilities",
                    ),
                ),
                "value" to ToolProperty("string", "Value for set actions"),
            ),
            required = listOf("action"),
        ),
    )

    /**
     * When arguments.string gives null for "action", orEmpty turns it into "", which matches no
     * branch and falls through to the else error.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "get_config" -> toolSuccess(describeConfig())
            "set_persona_name" -> updateValue(arguments.string("value"), "persona name") { config, value ->
                config.copy(personaName = value)
            }
            "set_persona_role" -> updateValue(arguments.string("value"), "persona role") { config, value ->
                config.copy(personaRole = value)
            }
            "set_persona_style" -> updateValue(arguments.string("value"), "persona style") { config, value ->
                config.copy(personaStyle = value)
            }
            "set_system_prompt" -> updateValue(arguments.string("value"), "system prompt") { config, value ->
                config.copy(systemPrompt = value)
            }
            "set_user_name" -> updateValue(arguments.string("value"), "user name") { config, value ->
                config.copy(userName = value)
            }
            "toggle_memory" -> {
                // Toggles take no value; they flip whatever is stored and report the flag from the
                // config that was written, so two calls in a row return to the starting state.
                val updated = updateConfig { config ->
                    config.copy(enableMemory = !config.enableMemory)
                }
                toolSuccess("Long-term memory ${if (updated.enableMemory) "enabled" else "disabled"}.")
            }
            "toggle_skills" -> {
                val updated = updateConfig { config ->
                    config.copy(enableSkills = !config.enableSkills)
                }
                toolSuccess("Skills ${if (updated.enableSkills) "enabled" else "disabled"}.")
            }
            "set_temperature" -> {
                // Unlike the string setters, the raw value is not trimmed before parsing.
                val rawTemperature = arguments.string("value") ?: return toolError("Missing value for temperature.")
                // The range is inclusive. For example "0.7" becomes 0.7 and is accepted, "2.5"
                // parses but fails takeIf, and "warm" gives null; both failures return the same
                // error.
                val temperature = rawTemperature.toDoubleOrNull()?.takeIf { it in 0.0..2.0 }
                    ?: return toolError("Temperature must be a number between 0.0 and 2.0.")
                // The returned config is ignored here; the message echoes the parsed Double, so
                // "1" is reported as "Temperature set to 1.0."
                updateConfig { config -> config.copy(temperature = temperature) }
                toolSuccess("Temperature set to $temperature.")
            }
            "list_capabilities" -> toolSuccess(listCapabilities())
            else -> toolError(
                "Unknown action. Valid actions: ${definition.parameters.properties["action"]?.enum?.joinToString(", ")}",
            )
        }

    /**
     * Shared path for the free-text setters: for example "  Ada " with label "persona name" stores
     * "Ada" and returns "Persona name updated to: Ada", while null or whitespace-only input
     * returns an error without touching the store.
     */
    private fun updateValue(
        rawValue: String?,
        label: String,
        update: (AgentConfig, String) -> AgentConfig,
    ): ToolResult {
        val value = rawValue?.trim().orEmpty()
        if (value.isEmpty()) {
            return toolError("Missing value for $label.")
        }
        updateConfig { config -> update(config, value) }
        return toolSuccess("${label.replaceFirstChar { char -> char.uppercase() }} updated to: $value")
    }

    // Applies the transform inside the store update and returns the config that was written.
    private fun updateConfig(block: (AgentConfig) -> AgentConfig): AgentConfig {
        // The transform is applied to the agentConfig the store passes into the lambda, not to
        // this pre-read copy; the copy is only returned if the lambda never runs.
        var updated = settingsStore.snapshot().agentConfig
        settingsStore.update { snapshot ->
            updated = block(snapshot.agentConfig)
            snapshot.copy(agentConfig = updated)
        }
        return updated
    }

    /**
     * Everything comes from a single snapshot, so all the lines describe the same moment of the
     * settings.
     */
    private fun describeConfig(): String {
        val snapshot = settingsStore.snapshot()
        val config = snapshot.agentConfig
        // The active provider is looked up by id; a missing or unmatched id is shown as "none".
        val provider = snapshot.providers.firstOrNull { it.id == snapshot.activeProviderId }
        return buildString {
            appendLine("Current configuration:")
            // Gender and age are shown but have no set action in this tool.
            appendLine("- Persona: ${config.personaName} (${config.personaRole}, ${config.personaStyle}, ${config.personaGender}/${config.personaAge})")
            appendLine("- Personality: ${config.personalityLevel.name.lowercase()}")
            // A blank user name is shown as "not set" rather than an empty field.
            appendLine("- User name: ${config.userName.ifBlank { "not set" }}")
            appendLine("- Memory: ${if (config.enableMemory) "ON" else "OFF"}")
            appendLine("- Skills: ${if (config.enableSkills) "ON" else "OFF"}")
            appendLine("- Temperature: ${config.temperature}")
            appendLine("- Max tool iterations: ${config.maxToolIterations}")
            appendLine("- Max response tokens: ${config.maxResponseTokens}")
            appendLine("- Thinking level: ${config.thinkingLevel}")
            appendLine("- Active provider: ${provider?.displayName ?: "none"}")
            // append rather than appendLine leaves no trailing newline. Blank instructions become
            // "none", and long ones are cut to their first 160 characters.
            append(
                "- Custom instructions: ${
                    config.systemPrompt.ifBlank { "none" }.take(160)
                }",
            )
        }
    }

    /**
     * Static text: trimIndent removes the shared indentation and the blank first and last lines.
     * It does not read settings, so it does not reflect the memory or skills toggles.
     */
    private fun listCapabilities(): String =
        """
        Current Android agent capabilities:

        - Multi-provider chat via Spectrion proxy, OpenAI-compatible, Anthropic, Ollama and custom endpoints
        - Persistent conversations, long-term memory and knowledge-base documents
        - Sandboxed file management, zip operations and session diagnostics
        - Text transforms, password generation, calculator, date/time utilities, web fetch, and Android/server text-to-speech
        - Provider and persona configuration through settings and self_config

        Platform-specific parity still in progress:
        - widgets / live activity replacements
        - broader Android communication/media integrations beyond the current TTS/share stack
        - channel / store / install-management parity
        """.trimIndent()
}
