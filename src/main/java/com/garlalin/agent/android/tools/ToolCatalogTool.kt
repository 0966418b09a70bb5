/*
 * Exposes one agent tool through which the model inspects and changes the session's tool catalog.
 * execute reads the required action argument and dispatches on it, calling the shared ToolCatalog
 * to list, search, change activation state or summarize; every branch returns a toolSuccess or
 * toolError text result. Activation changes are made on the catalog instance, so later calls
 * through the same catalog see them.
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
 * Session-level tool catalog controller.
 *
 * Lets the model list and search registered tools and activate or deactivate
 * optional tools for the current session.
 */
class ToolCatalogTool(
    private val catalog: ToolCatalog
) : AndroidAgentTool {
    /**
     * Schema shown to the model; the action enum matches the branches of execute, and the category
     * enum is built from ToolCategory entries, so new categories show up without editing this
     * list.
     */
    override val definition = ToolDefinition(
        name = "tool_catalog",
        description = "List tools and control which optional tools are active for this session.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Catalog action",
                    enum = listOf(
                        "list",
                        "search",
                        "activate",
                        "activate_category",
                        "deactivate",
                        "active",
                        "categories",
                        "summary"
                    )
                ),
                "name" to ToolProperty("string", "Tool name for activate/deactivate"),
                "names" to ToolProperty("string", "Comma-separated tool names for activate/deactivate"),
                "tool_name" to ToolProperty("string", "Alternate tool name field for activate/deactivate"),
                "query" to ToolProperty("string", "Search query"),
                "category" to ToolProperty(
                    "string",
                    "Category for list or activate_category",
                    enum = ToolCategory.entries.map { it.wireName }
                )
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // When string returns null for action, orEmpty turns it into an empty string, which
        // matches no branch and reaches the else error listing the valid actions.
        return when (string(arguments, "action").orEmpty()) {
            "list" -> {
                // A null or blank category lists every registered entry; otherwise the raw value
                // goes to toolsInCategory, and only the echoed text is trimmed or lowercased.
                val category = string(arguments, "category")
                val entries = if (category.isNullOrBlank()) {
                    catalog.getEntries()
                } else {
                    catalog.toolsInCategory(category)
                }
                // For an empty named category the reply also lists the available categories, so
                // the model can retry with a valid one.
                if (entries.isEmpty()) {
                    val message = if (category.isNullOrBlank()) {
                        "No registered tools."
                    } else {
                        "No tools found in category '${category.trim()}'. " +
                            "Available categories: ${catalog.categories().joinToString(", ")}"
                    }
                    toolSuccess(message)
                } else {
                    // trimEnd drops the newline left by the last appendLine.
                    val text = buildString {
                        if (category.isNullOrBlank()) {
                            appendLine("Registered tools:")
                        } else {
                            appendLine("Category '${category.trim().lowercase()}':")
                        }
                        // Status is looked up for each entry, giving lines such as "- name
                        // [category, active]: description".
                        entries.forEach { entry ->
                            val status = if (catalog.isActive(entry.name)) "active" else "inactive"
                            appendLine("- ${entry.name} [${entry.category.wireName}, $status]: ${entry.description}")
                        }
                    }.trimEnd()
                    toolSuccess(text)
                }
            }
            "search" -> {
                // The query is trimmed first, so whitespace-only input is rejected; the early
                // return leaves execute directly instead of yielding a value from the when.
                val query = string(arguments, "query")?.trim().orEmpty()
                if (query.isBlank()) {
                    return toolError("Missing query")
                }
                val entries = catalog.search(query)
                if (entries.isEmpty()) {
                    toolSuccess("No matching tools found.")
                } else {
                    val text = buildString {
                        appendLine("Found ${entries.size} tools:")
                        entries.forEach { entry ->
                            val status = if (catalog.isActive(entry.name)) "active" else "inactive"
                            appendLine("- ${entry.name} [${entry.category.wireName}, $status]: ${entry.description}")
                        }
                    }.trimEnd()
                    toolSuccess(text)
                }
            }
            "activate" -> {
                val names = parseNames(arguments)
                if (names.isEmpty()) return toolError("Missing tool name")
                // filter calls activate on every name and keeps those for which it returned true;
                // with names [a, b] and only a accepted, the reply is "Activated tool: a".
                val activated = names.filter { catalog.activate(it) }
                if (activated.isEmpty()) {
                    toolError("Unknown tool: ${names.joinToString(", ")}")
                } else {
                    toolSuccess("Activated tool${if (activated.size == 1) "" else "s"}: ${activated.joinToString(", ")}")
                }
            }
            "deactivate" -> {
                val names = parseNames(arguments)
                if (names.isEmpty()) return toolError("Missing tool name")
                // All names are checked against registered entries before any deactivation, so one
                // unknown name rejects the whole request and nothing is deactivated.
                val unknown = names.filter { name -> catalog.getEntries().none { it.name == name } }
                if (unknown.isNotEmpty()) {
                    return toolError("Unknown tool: ${unknown.joinToString(", ")}")
                }
                // Names for which deactivate returns false are reported as core tools; otherwise
                // the success message lists every name.
                val blocked = names.filterNot(catalog::deactivate)
                if (blocked.isNotEmpty()) {
                    toolError("Cannot deactivate core tool: ${blocked.joinToString(", ")}")
                } else {
                    toolSuccess("Deactivated tool${if (names.size == 1) "" else "s"}: ${names.joinToString(", ")}")
                }
            }
            "activate_category" -> {
                // Only a null category is rejected here; a blank value still reaches
                // activateCategory, and the trimmed, lowercased form is used only in the reply.
                val category = string(arguments, "category") ?: return toolError("Missing category")
                val activated = catalog.activateCategory(category)
                val normalized = category.trim().lowercase()
                if (activated.isEmpty()) {
                    toolSuccess("No inactive tools in '$normalized' to activate.")
                } else {
                    toolSuccess("Activated ${activated.size} tools in '$normalized': ${activated.joinToString(", ")}")
                }
            }
            "active" -> toolSuccess("Active tools: ${catalog.getActiveNames().joinToString(", ").ifBlank { "none" }}")
            "summary" -> toolSuccess(catalog.catalogSummary())
            "categories" -> toolSuccess("Categories: ${catalog.categories().joinToString(", ").ifBlank { "none" }}")
            else -> toolError("Unknown action. Valid actions: list, search, activate, activate_category, deactivate, active, categories, summary")
        }
    }

    /**
     * Uses the first non-null of names, name and tool_name, even if it holds no usable names, then
     * splits on commas and trims; " a, ,b " gives [a, b], and no field gives an empty list.
     */
    private fun parseNames(arguments: JsonObject): List<String> {
        return (string(arguments, "names") ?: string(arguments, "name") ?: string(arguments, "tool_name"))
            ?.split(',')
            ?.map { it.trim() }
            ?.filter { it.isNotBlank() }
            .orEmpty()
    }
}
