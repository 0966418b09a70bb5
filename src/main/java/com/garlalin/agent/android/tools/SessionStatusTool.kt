/*
 * Builds the agent's "session_status" tool, which reports the current state as pretty-printed JSON
 * and takes no arguments. Each run reads a fresh settings snapshot and calls the three injected
 * providers, so every result reflects state at that moment rather than at construction. The active
 * provider's fields, memory flag, conversation count, processing-run count, time and sorted tool
 * names all go into one JSON object, which is returned as the success text.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.AppSettingsStore

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject

/**
 * The providers are lambdas rather than values so that counts, tool names and run states are read
 * at execute time and not fixed when the tool is built.
 */
internal class SessionStatusTool(
    private val settingsStore: AppSettingsStore,
    private val conversationCountProvider: () -> Int,
    private val activeToolNamesProvider: () -> List<String>,
    private val runStatesProvider: () -> Map<String, ConversationRunState>
) : AndroidAgentTool {
    private val json = Json { prettyPrint = true }
    override val definition = ToolDefinition(
        name = "session_status",
        description = "Show current Android session status: provider/model, memory state, processing runs, tool count and time.",
        parameters = ToolParameters(properties = emptyMap())
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val snapshot = settingsStore.snapshot()
        // The active provider is matched by id; if no entry matches, or the list is empty,
        // provider is null and every provider field below falls back to "none" or false.
        val provider = snapshot.providers.firstOrNull { it.id == snapshot.activeProviderId }
        val runStates = runStatesProvider()
        // Only runs flagged as processing are counted, so a state that holds an error but is no
        // longer processing is not included.
        val processingRuns = runStates.values.count { it.isProcessing }
        // Sorting keeps the tool list order stable between calls regardless of the provider's
        // order.
        val activeTools = activeToolNamesProvider().sorted()
        val payload = buildJsonObject {
            put("model", JsonPrimitive(provider?.model ?: "none"))
            put("provider_type", JsonPrimitive(provider?.type?.wireName ?: "none"))
            put("provider_name", JsonPrimitive(provider?.displayName ?: "none"))
            put("supports_tools", JsonPrimitive(provider?.supportsToolCalls ?: false))
            put("supports_streaming", JsonPrimitive(provider?.supportsStreaming ?: false))
            put("memory_enabled", JsonPrimitive(snapshot.agentConfig.enableMemory))
            put("conversation_count", JsonPrimitive(conversationCountProvider()))
            put("active_runs", JsonPrimitive(processingRuns))
            // ISO_INSTANT always renders the instant in UTC, so the device's own zone is reported
            // separately in "timezone".
            put("current_time", JsonPrimitive(DateTimeFormatter.ISO_INSTANT.format(Instant.now())))
            put("timezone", JsonPrimitive(ZoneId.systemDefault().id))
            put("active_tools", buildJsonArray {
                activeTools.forEach { add(JsonPrimitive(it)) }
            })
        }
        return toolSuccess(json.encodeToString(JsonObject.serializer(), payload))
    }
}
