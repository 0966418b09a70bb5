package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.runtime.ToolExecutorContract
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * Runs the agent's tools by name. The model is offered only the tools the catalog has active (and
 * extra tools the catalog does not know, such as MCP, plugin and mesh-peer tools); each turn may
 * activate more by keyword before the model sees the list.
 */
class AndroidToolExecutor(
    private val toolCatalog: ToolCatalog,
    tools: List<AndroidAgentTool>,
    private val extraToolsProvider: () -> List<AndroidAgentTool> = { emptyList() },
) : ToolExecutorContract {
    // Keyed by definition name. If two tools share a name, associateBy keeps the later one.
    private val builtInTools: Map<String, AndroidAgentTool> = tools.associateBy { it.definition.name }

    /** The conversation of the current turn, for calls that don't carry _conversation_id. */
    @Volatile
    private var turnConversationId: String? = null

    // Rebuilt on every read, so activations made in prepareForTurn and changes to the extra tools
    // show up without a new executor.
    override val definitions: List<ToolDefinition>
        get() {
            // A tool whose name is outside this set is always offered, because the catalog cannot
            // switch it on or off.
            val known = toolCatalog.getEntries().mapTo(HashSet()) { it.name }
            return allTools().values
                .filter { toolCatalog.isActive(it.definition.name) || it.definition.name !in known }
                .map { it.definition }
        }

    // Must run before definitions is read for the turn, because keyword activation here decides
    // which tools the model is offered.
    override suspend fun prepareForTurn(userMessage: String, conversationId: String?) {
        // A call with no _conversation_id falls back to this value. If it is null, the tool gets
        // no conversation.
        turnConversationId = conversationId
        toolCatalog.autoActivate(userMessage)
    }

    // Blank arguments become an empty object. Text that is not a JSON object, such as "[1]",
    // returns a tool error instead of throwing.
    override suspend fun execute(call: ToolCallRequest): ToolResult {
        val arguments = runCatching {
            if (call.arguments.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(call.arguments).jsonObject
        }.getOrElse { return toolError("Invalid arguments for tool '${call.name}': ${it.message}") }
        return handle(call.name, arguments)
    }

    /**
     * Runs one tool with parsed arguments. AgentService adds _conversation_id to each call; it is
     * taken out of the arguments and handed to the tool as its context.
     */
    suspend fun handle(name: String, arguments: JsonObject): ToolResult {
        // Looked up again on each call, so an extra tool that has disappeared since the list was
        // offered gives "Unknown tool".
        val tool = allTools()[name] ?: return toolError("Unknown tool: $name")
        // A _conversation_id in the arguments wins over the one stored for the turn.
        val conversationId = arguments.string(CONVERSATION_ID_KEY) ?: turnConversationId
        // Removed so the tool never sees the key among its own arguments.
        val toolArguments = JsonObject(arguments - CONVERSATION_ID_KEY)
        return try {
            tool.execute(toolArguments, ToolExecutionContext(conversationId))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            toolError("Tool '$name' failed: ${e.message ?: e::class.java.simpleName}")
        }
    }

    /** Built-in tools win over an extra tool of the same name. */
    private fun allTools(): Map<String, AndroidAgentTool> {
        val extra = extraToolsProvider()
        // With no extras, the built-in map is returned as is and no merged map is built.
        if (extra.isEmpty()) return builtInTools
        return LinkedHashMap<String, AndroidAgentTool>().apply {
            putAll(builtInTools)
            // putIfAbsent keeps the built-in tool when an extra tool has the same name.
            extra.forEach { putIfAbsent(it.definition.name, it) }
        }
    }

    companion object {
        private const val CONVERSATION_ID_KEY = "_conversation_id"

        /**
         * The executor with tool_catalog first and then the given tools; extraToolsProvider is read
         * on every call, so scripted, MCP, plugin and mesh-peer tools appear as they come and go.
         */
        fun withBuiltIns(
            toolCatalog: ToolCatalog,
            additionalTools: List<AndroidAgentTool>,
            extraToolsProvider: () -> List<AndroidAgentTool> = { emptyList() },
        ): AndroidToolExecutor = AndroidToolExecutor(
            toolCatalog = toolCatalog,
            tools = listOf(ToolCatalogTool(toolCatalog)) + additionalTools,
            extraToolsProvider = extraToolsProvider,
        )
    }
}
