/*
 * Exposes persistent project tasks as an agent tool named "task", backed by the injected
 * TaskStore, which holds all task state. execute reads the "action" argument and routes to one
 * private handler per action. Each handler pulls string arguments from the JSON object, calls the
 * matching TaskStore method and turns the outcome into plain text. Bad or missing input, and
 * lookups that find nothing, come back as toolError results rather than exceptions.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.ProjectTaskEntry
import com.garlalin.agent.android.state.ProjectTaskPriority
import com.garlalin.agent.android.state.ProjectTaskStatus
import com.garlalin.agent.android.state.TaskStore
import kotlinx.serialization.json.JsonObject

class TaskTool(
    private val taskStore: TaskStore
) : AndroidAgentTool {
    /**
     * Schema shown to the caller. Only "action" is required; every other argument is a string, and
     * tags come as one comma-separated string rather than an array.
     */
    override val definition = ToolDefinition(
        name = "task",
        description = "Manage persistent project tasks that survive Android app restarts and can span multiple conversations.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Task action",
                    enum = listOf("create", "update", "list", "get", "delete")
                ),
                "title" to ToolProperty(type = "string", description = "Task title"),
                "description" to ToolProperty(type = "string", description = "Task description"),
                "task_id" to ToolProperty(type = "string", description = "Task ID or short prefix"),
                "status" to ToolProperty(
                    type = "string",
                    description = "Task status",
                    enum = listOf("pending", "in_progress", "completed", "cancelled")
                ),
                "priority" to ToolProperty(
                    type = "string",
                    description = "Task priority",
                    enum = listOf("low", "medium", "high")
                ),
                "tags" to ToolProperty(type = "string", description = "Comma-separated tags"),
                "notes" to ToolProperty(type = "string", description = "Additional notes"),
                "assigned_agent" to ToolProperty(type = "string", description = "Assigned agent or owner label"),
                "filter_status" to ToolProperty(
                    type = "string",
                    description = "Status filter for list",
                    enum = listOf("pending", "in_progress", "completed", "cancelled")
                )
            ),
            required = listOf("action")
        )
    )

    /**
     * A missing or unrecognised action falls through to the else branch and yields an error
     * listing the valid actions. Only create receives the context, because it records the
     * conversation id on the new task.
     */
    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult = when (arguments.string("action")) {
        "create" -> create(arguments, context)
        "update" -> update(arguments)
        "list" -> list(arguments)
        "get" -> get(arguments)
        "delete" -> delete(arguments)
        else -> toolError("Unknown action: ${arguments.string("action")}. Use: create, update, list, get, delete")
    }

    /**
     * Checks run before anything is stored: a title that is absent or only whitespace is rejected.
     * The task limit is checked next, so with 199 tasks one more is allowed, and with 200 the call
     * fails. A missing or unrecognised priority falls back to MEDIUM, and a missing description
     * becomes an empty string. Status is not set here; the reply shows whatever the store
     * assigned.
     */
    private fun create(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val title = arguments.string("title")?.trim().orEmpty()
        if (title.isEmpty()) return toolError("Missing 'title' parameter")
        if (taskStore.count() >= 200) return toolError("Task limit reached (200). Delete old tasks before creating new ones.")

        val task = taskStore.create(
            title = title,
            description = arguments.string("description").orEmpty(),
            priority = ProjectTaskPriority.fromRaw(arguments.string("priority")) ?: ProjectTaskPriority.MEDIUM,
            tags = parseTags(arguments.string("tags")),
            conversationId = context.conversationId
        )

        return toolSuccess(
            buildString {
                append("Task created!\n")
                append("ID: ${task.id}\n")
                append("Title: ${task.title}\n")
                append("Priority: ${task.priority.rawValue}\n")
                append("Status: ${task.status.rawValue}")
            }
        )
    }

    /**
     * Patches a copy of the stored task: each field keeps its old value unless the argument is
     * present. A blank title is ignored, but an empty description or notes string does overwrite.
     * Status and priority change only when fromRaw returns a value. A null from taskStore.update
     * means no match and becomes a not-found error.
     */
    private fun update(arguments: JsonObject): ToolResult {
        val taskId = arguments.string("task_id") ?: return toolError("Missing 'task_id' parameter")
        val task = taskStore.update(taskId) {
            it.copy(
                title = arguments.string("title")?.takeIf(String::isNotBlank) ?: it.title,
                description = arguments.string("description") ?: it.description,
                status = ProjectTaskStatus.fromRaw(arguments.string("status")) ?: it.status,
                priority = ProjectTaskPriority.fromRaw(arguments.string("priority")) ?: it.priority,
                assignedAgent = arguments.string("assigned_agent") ?: it.assignedAgent,
                tags = arguments.string("tags")?.let(::parseTags) ?: it.tags,
                notes = arguments.string("notes") ?: it.notes
            )
        } ?: return toolError("Task '$taskId' not found")

        return toolSuccess("Task updated!\n${formatTask(task)}")
    }

    /**
     * When fromRaw gives null for filter_status, the listing is unfiltered. An empty result
     * returns a hint whose wording depends on whether a filter was in force.
     */
    private fun list(arguments: JsonObject): ToolResult {
        val filter = ProjectTaskStatus.fromRaw(arguments.string("filter_status"))
        val tasks = taskStore.list(filter)
        if (tasks.isEmpty()) {
            return toolSuccess(
                filter?.let { "No tasks with status '${it.rawValue}'." }
                    ?: "No tasks. Use action 'create' to add one."
            )
        }

        // The full list is read again because the unfiltered header counts every task per status,
        // not just the returned ones.
        val all = taskStore.list()
        val header = if (filter != null) {
            "Tasks filtered by '${filter.rawValue}' (${tasks.size}):"
        } else {
            buildString {
                append("Tasks (${all.size} total")
                // Counts follow enum order and skip zero counts, with underscores shown as spaces.
                // For example, two pending tasks and one completed task give "Tasks (3 total, 2
                // pending, 1 completed):".
                val summary = ProjectTaskStatus.entries.mapNotNull { status ->
                    val count = all.count { it.status == status }
                    if (count == 0) null else "$count ${status.rawValue.replace('_', ' ')}"
                }
                if (summary.isNotEmpty()) {
                    append(", ")
                    append(summary.joinToString(", "))
                }
                append("):")
            }
        }

        return toolSuccess(
            buildString {
                append(header)
                append("\n\n")
                // Compact entries are separated by a blank line, matching the gap after the
                // header.
                append(tasks.joinToString("\n\n") { formatTaskCompact(it) })
            }
        )
    }

    /**
     * Reports an error for a missing task_id or when the store finds no task, and otherwise
     * returns the full formatted task.
     */
    private fun get(arguments: JsonObject): ToolResult {
        val taskId = arguments.string("task_id") ?: return toolError("Missing 'task_id' parameter")
        val task = taskStore.get(taskId) ?: return toolError("Task '$taskId' not found")
        return toolSuccess(formatTask(task))
    }

    private fun delete(arguments: JsonObject): ToolResult {
        val taskId = arguments.string("task_id") ?: return toolError("Missing 'task_id' parameter")
        // The reply uses the id of the entry the store returned, not the raw task_id argument.
        val deleted = taskStore.delete(taskId) ?: return toolError("Task '$taskId' not found")
        return toolSuccess("Task '${deleted.id}' deleted.")
    }
}
