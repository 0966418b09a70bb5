/*
 * Implements the "sessions_history" tool, which prints a sub-session's messages as plain text. It
 * checks the arguments, resolves the conversation with findSessionConversation, then adds a
 * header, one formatted line per message up to the limit, and a note on how many messages were
 * left out.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

internal class SessionsHistoryTool(
    private val repositoryProvider: () -> ConversationRepository
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "sessions_history",
        description = "Inspect the conversation history of an Android sub-session.",
        parameters = ToolParameters(
            properties = mapOf(
                "session_id" to ToolProperty("string", "Session ID or prefix"),
                "limit" to ToolProperty("number", "Maximum messages to return"),
                "include_tools" to ToolProperty("boolean", "Include tool call and tool result blocks")
            ),
            required = listOf("session_id")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val sessionId = arguments.string("session_id")
            ?: return toolError("Parameter 'session_id' is required")
        val includeTools = arguments.bool("include_tools") ?: false
        // A missing limit defaults to 50 and any given value is clamped. For example, 0 becomes 1
        // and 500 becomes 100.
        val limit = arguments.int("limit")?.coerceIn(1, 100) ?: 50

        val conversation = findSessionConversation(sessionId, repositoryProvider())
            ?: return toolError("Session '$sessionId' not found. Use sessions_list to inspect available sessions.")

        // This returns early so an empty session gets a short message instead of a header with
        // nothing below it.
        if (conversation.messages.isEmpty()) return toolSuccess("Session '${conversation.id}' has no messages yet.")
        val messages = conversation.sortedMessages.take(limit)

        val output = buildList {
            add("Session: ${conversation.displayTitle}")
            // Conversations found here always carry the session folder, so the "default" fallback
            // only applies to a null folder.
            add("Status folder: ${conversation.folder ?: "default"}")
            add("---")
            messages.forEach { message ->
                add(formatHistoryLine(message, includeTools))
            }
            // For example, 120 messages with a limit of 50 adds "... (70 more messages)".
            if (conversation.messages.size > limit) {
                add("... (${conversation.messages.size - limit} more messages)")
            }
        }.filter { it.isNotBlank() }
        return toolSuccess(output.joinToString("\n"))
    }
}
