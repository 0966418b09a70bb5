/*
 * Handles the sessions_spawn tool call by creating a sub-session conversation and starting the
 * task in it without waiting for the run. The conversation is created synchronously, so its id
 * exists before any work begins. The task is then sent to the runtime in a coroutine on the tool's
 * own scope, and a compact JSON acknowledgement is returned at once.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class SessionsSpawnTool(
    private val repositoryProvider: () -> ConversationRepository,
    private val runtimeProvider: () -> AgentRuntimeContract,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : AndroidAgentTool {
    private val json = Json { prettyPrint = false }

    override val definition = ToolDefinition(
        name = "sessions_spawn",
        description = "Spawn a background Android sub-session using the existing agent runtime. Returns immediately with a session_id.",
        parameters = ToolParameters(
            properties = mapOf(
                "task" to ToolProperty("string", "Task description for the spawned session"),
                "label" to ToolProperty("string", "Human-readable session label"),
                "agent_id" to ToolProperty("string", "Target persona label"),
                "thinking" to ToolProperty("string", "Requested thinking level", listOf("off", "low", "medium", "high")),
                "timeout_seconds" to ToolProperty("number", "Requested timeout in seconds"),
                "cleanup" to ToolProperty("string", "Requested cleanup behavior", listOf("keep", "delete")),
            ),
            required = listOf("task"),
        ),
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        val task = arguments.string("task")?.trim().orEmpty()
        if (task.isEmpty()) return toolError("Parameter 'task' is required")

        // A blank or missing label falls back to the first 60 characters of the task, so a
        // 200-character task yields a 60-character label.
        val label = arguments.string("label")?.trim().orEmpty().ifEmpty { task.take(60) }
        val repository = repositoryProvider()
        // The __session__ folder is what sessions_list filters on, the parent id links back to the
        // calling conversation, and agent_id is stored as the branch label, null when absent.
        val conversation = repository.createConversation(
            Conversation(
                title = "[Session] $label",
                folder = "__session__",
                parentConversationId = context.conversationId,
                branchLabel = arguments.string("agent_id"),
            ),
        )

        // The send is launched, not awaited, so execute returns while the runtime processes the
        // task, and failures of sendMessage do not reach this tool result.
        scope.launch {
            runtimeProvider().sendMessage(conversation.id, task)
        }

        val payload = buildJsonObject {
            put("status", JsonPrimitive("accepted"))
            put("session_id", JsonPrimitive(conversation.id))
            // agent_id and cleanup are echoed back, falling back to default and keep when absent.
            put("agent_id", JsonPrimitive(arguments.string("agent_id") ?: "default"))
            put("label", JsonPrimitive(label))
            put("cleanup", JsonPrimitive(arguments.string("cleanup") ?: "keep"))
        }
        return toolSuccess(json.encodeToString(JsonObject.serializer(), payload))
    }
}
