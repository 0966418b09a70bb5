/*
 * Answers help requests from a fixed set of text sections held in a companion map keyed by topic.
 * execute lowercases the topic and looks up its section. It returns the section whole, or, when a
 * query is given, only the paragraphs that contain the query. The same map's keys feed the topic
 * enum in the definition and the list shown for an unknown topic, so adding a section updates
 * both.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject

/**
 * Static help tool for the Android port.
 */
class SpectrionHelpTool : AndroidAgentTool {
    /**
     * Reading helpSections here works because the companion object is initialized before any
     * instance property.
     */
    override val definition = ToolDefinition(
        name = "spectrion_help",
        description = "Get help about Spectrion features, tools, providers, settings and Android port status.",
        parameters = ToolParameters(
            properties = mapOf(
                "topic" to ToolProperty("string", "Help topic", helpSections.keys.toList()),
                "query" to ToolProperty("string", "Optional query filter"),
            ),
            required = listOf("topic")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Lowercasing makes Tools match tools. A missing topic becomes empty and gets the
        // unknown-topic error, which echoes the lowercased value.
        val topic = arguments.string("topic")?.lowercase() ?: ""
        val section = helpSections[topic]
            ?: return toolError("Unknown topic: \"$topic\". Available topics: ${helpSections.keys.joinToString(", ")}")
        val query = arguments.string("query")?.trim()?.lowercase()
        // A null, empty or whitespace-only query returns the whole section unfiltered.
        if (query.isNullOrBlank()) return toolSuccess(section)

        // Sections are split on blank lines into paragraphs and matched case-insensitively. In
        // tools, the query core tools matches only the second paragraph, since only it contains
        // Core tools. Sections without a blank line, such as android, come back whole or not at
        // all.
        val matches = section.split("\n\n").filter { it.lowercase().contains(query) }
        return if (matches.isEmpty()) {
            toolSuccess("No matching help items found in \"$topic\" for \"$query\".")
        } else {
            // Matching paragraphs are rejoined with the same blank-line separator.
            toolSuccess(matches.joinToString("\n\n"))
        }
    }

    companion object {
        /**
         * linkedMapOf keeps insertion order, so the enum and the error's topic list both run
         * overview, tools, providers, settings, knowledge, android, all.
         */
        private val helpSections = linkedMapOf(
            "overview" to """Spectrion for Android is the native Kotlin/Compose port of the iOS app. It preserves the same agent loop, multi-provider runtime, tool execution model and design tokens while replacing Apple-only integrations with Android equivalents over time.""",
            "tools" to """Current Android tools include memory, knowledge_base, self_config, web_search, date_time, calculator, todo, task, schedule_task, tool_catalog, device_info, text_transform, password_gen, web_fetch, health, shortcuts, file_manager, zip_tool, session_status, sessions_spawn, sessions_list, sessions_history and sessions_send.

Tools are grouped by category and can be activated or inspected with tool_catalog. Core tools stay active; optional tools are auto-activated from user intent keywords.""",
            "providers" to """Android currently supports Spectrion proxy, direct OpenAI-compatible endpoints, Anthropic, Ollama, and custom endpoints. Custom providers can be configured with per-provider model, base URL and API format in Settings.""",
            "settings" to """Android Settings currently persist onboarding state, AI consent, provider selection, auth token, account profile, subscription/usage snapshots, API keys, per-provider model/base URL, custom provider API format, memory toggle and system prompt override.

Android now also has account/billing controls for email sign-in, browser-based Google sign-in, native Google Play subscriptions, restore/sync, usage fetch, checkout fallback and logout. Homescreen widget and live-status notification parity are now live too. Deeper parity pages like tools management, store management and MCP remain in progress.""",
            "knowledge" to """The knowledge base stores user-provided documents in persistent local storage. Documents are chunked, indexed lexically and queried by relevance. Use knowledge_base(add/query/list/read/remove/stats) to manage it.""",
            "android" to """Android parity status:
- Done: runtime foundation, persisted conversations/settings, direct providers, email auth + browser-based Google sign-in + native Play Billing foundation, core tools, sandbox file tools, self-config, knowledge base, homescreen widget, live-status notifications and Health Connect integration.
- In progress: media and communication integrations, channel/store flows, Android replacements for Apple-only features.""",
            "all" to """Available help topics:
- overview
- tools
- providers
- settings
- knowledge
- android""",
        )
    }
}
