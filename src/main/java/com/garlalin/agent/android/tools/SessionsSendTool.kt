/*
 * Handles the sessions_send tool call by resolving a session from an id or prefix and queuing a
 * follow-up message in the agent runtime. Arguments are validated first, and the lookup is
 * delegated to findSessionConversation. The runtime then receives the resolved conversation's full
 * id.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

class SessionsSendTool(
    private val repositoryProvider: () -> ConversationRepository,
    private val runtimeProvider: () -> AgentRuntimeContract,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "sessions_send",
        description = "Send a follow-up message to an Android background session.",
        parameters = ToolParameters(
            properties = mapOf(
                "session_id" to ToolProperty("string", "Session ID or prefix"),
                "message" to ToolProperty("string", "Message text"),
            ),
            required = listOf("session_id", "message"),
        ),
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        val sessionId = arguments.string("session_id") ?: return toolError("Parameter 'session_id' is required")
        val message = arguments.string("message")?.trim().orEmpty()
        // The message is trimmed before this check, so a whitespace-only message is rejected the
        // same as a missing one.
        if (message.isEmpty()) return toolError("Parameter 'message' is required")

        val session = findSessionConversation(sessionId, repositoryProvider())
            ?: return toolError("Session '$sessionId' not found.")

        // The resolved session.id is used instead of the caller's input, so a prefix never reaches
        // the runtime, and the success text reports that full id.
        runtimeProvider().followUp(session.id, message)
        return toolSuccess("Message sent to session '${session.id}'. It has been queued in the Android agent runtime.")
    }
}
