package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.TodoItem
import com.garlalin.agent.android.state.TodoStatus
import com.garlalin.agent.android.state.TodoStore
import kotlinx.serialization.json.JsonObject

class TodoTool(
    private val store: TodoStore,
) : AndroidAgentTool {
    /**
     * Only "action" is required; the other properties matter just for create ("items") and update
     * ("item_id", "status").
     */
    override val definition = ToolDefinition(
        name = "todo",
        description = "Manage task checklist for multi-step work. Create a plan, track progress, and mark items complete.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Todo action", listOf("create", "update", "list", "clear")),
                "items" to ToolProperty("string", "Pipe-separated list of items for create, e.g. \"Research | Implement | Test\""),
                "item_id" to ToolProperty("string", "Item ID to update"),
                "status" to ToolProperty("string", "New status for the item", listOf("pending", "in_progress", "completed")),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Calls without a conversation id all share the list stored under "default".
        val conversationId = context.conversationId ?: "default"
        return when (arguments.string("action").orEmpty()) {
            "create" -> createTodoList(arguments, conversationId)
            "update" -> updateTodoItem(arguments, conversationId)
            "list" -> toolSuccess(store.formattedList(conversationId))
            "clear" -> {
                store.clear(conversationId)
                toolSuccess("Todo list cleared.")
            }
            else -> toolError("Unknown action. Valid actions: create, update, list, clear")
        }
    }

    private fun createTodoList(parameters: JsonObject, conversationId: String): ToolResult {
        val itemsString = parameters.string("items")
            ?: return toolError("Missing items parameter. Provide pipe-separated list, e.g. \"Step 1 | Step 2\"")
        // "Research | Implement | Test" yields three trimmed items; empty segments such as in "a
        // || b" are dropped.
        val items = itemsString
            .split('|')
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        if (items.isEmpty()) return toolError("No valid items found.")

        // Ids are the zero-based positions as strings, so each create numbers its items "0", "1",
        // "2" and so on.
        val storedItems = items.mapIndexed { index, content ->
            TodoItem(id = index.toString(), text = content)
        }
        // The reply is read back from the store after saving, not built from the local list.
        store.setItems(conversationId, storedItems)
        return toolSuccess(store.formattedList(conversationId))
    }

    private fun updateTodoItem(parameters: JsonObject, conversationId: String): ToolResult {
        val itemId = parameters.string("item_id") ?: return toolError("Missing item_id parameter")
        val statusRaw = parameters.string("status")
        // A missing status, or one that `fromWireName` does not map, both produce the same error.
        val status = statusRaw?.let(TodoStatus::fromWireName)
            ?: return toolError("Missing or invalid status. Use: pending, in_progress, completed")

        val result = store.updateStatus(conversationId, itemId, status)
        // Flags are checked in this order, and a result with none of them set falls to the generic
        // failure message.
        return when {
            result.didUpdate -> toolSuccess(store.formattedList(conversationId))
            result.missingItem -> toolError("Item $itemId not found")
            result.conflict -> toolError("Cannot set to in_progress: another item is already in progress.")
            else -> toolError("Failed to update item $itemId")
        }
    }
}
