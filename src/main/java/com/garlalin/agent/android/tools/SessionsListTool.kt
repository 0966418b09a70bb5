/*
 * Answers the sessions_list tool call with either a fixed persona list or a text report of
 * background sub-sessions. Sub-sessions come from the repository snapshot and are joined with the
 * runtime's current run-state map by conversation id. Each one is then given a status, filtered by
 * kind, capped at limit and rendered as one or two lines. Both providers are invoked at call time
 * rather than held as instances.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

class SessionsListTool(
    private val repositoryProvider: () -> ConversationRepository,
    private val runtimeProvider: () -> AgentRuntimeContract,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "sessions_list",
        description = "List Android background sessions or the available session personas.",
        parameters = ToolParameters(
            properties = mapOf(
                "kind" to ToolProperty("string", "Filter", listOf("all", "active", "completed", "failed", "agents")),
                "limit" to ToolProperty("number", "Maximum sessions to return"),
            ),
        ),
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        val kind = arguments.string("kind") ?: "all"
        // Limit is clamped to 1..50, so 0 becomes 1 and 100 becomes 50, and it defaults to 20 when
        // arguments.int yields null; it counts sessions after the kind filter.
        val limit = arguments.int("limit")?.coerceIn(1, 50) ?: 20

        // The agents kind returns before any repository or runtime access and ignores limit.
        if (kind == "agents") {
            return toolSuccess(buildString {
                appendLine("Available agents:")
                appendLine("- default — Android runtime default persona")
                appendLine("- coder — prioritizes code changes and debugging")
                appendLine("- researcher — prioritizes web search and synthesis")
                appendLine("- writer — prioritizes editing and drafting")
                append("- tool_builder — prioritizes structured tool usage")
            })
        }

        // Sub-sessions are stored in a dedicated folder.
        val sessions = repositoryProvider().snapshotConversations()
            .filter { it.folder == "__session__" }
            .map { conversation ->
                val runState = runtimeProvider().runStates.value[conversation.id]
                // Status is computed once and carried in the triple, so the filter and the output
                // line use the same value; runState is null when the runtime has no entry for that
                // id.
                Triple(conversation, runState, sessionStatus(runState, conversation))
            }
            .filter { (_, _, status) ->
                when (kind) {
                    "active" -> status == "active"
                    "completed" -> status == "completed"
                    "failed" -> status == "failed"
                    else -> true
                }
            }
            .take(limit)

        if (sessions.isEmpty()) {
            return toolSuccess("No Android sub-sessions found (filter: $kind).")
        }

        // trimEnd drops the newline left by the final appendLine.
        val formatted = buildString {
            appendLine("Android sub-sessions ($kind):")
            sessions.forEach { (conversation, runState, status) ->
                val agentId = conversation.branchLabel ?: "default"
                appendLine("[$status] $agentId — ${conversation.displayTitle} (${formatDuration(conversation)}) | id: ${conversation.id}")
                // A run-state error takes precedence over the last assistant message, and either
                // is cut to its first 120 characters.
                val error = runState?.error
                if (error != null) {
                    appendLine("  Error: ${error.take(120)}")
                } else if (conversation.lastMessage?.role == MessageRole.ASSISTANT) {
                    appendLine("  Result: ${conversation.lastMessage!!.textContent.take(120)}")
                }
            }
        }.trimEnd()

        return toolSuccess(formatted)
    }
}
