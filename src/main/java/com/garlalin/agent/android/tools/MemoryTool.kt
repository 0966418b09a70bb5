/*
 * Exposes a MemoryStore to the agent as a single tool. execute reads the "action" argument and
 * hands the call to one private handler. Each handler parses its own arguments with defaults,
 * calls one or two store methods and renders the outcome as text. Bad or missing arguments produce
 * toolError, but an empty result or an unknown ID still produces toolSuccess with guidance text.
 * The list-style outputs share numbering, the five-cell importance bar and relative ages, and the
 * store is the only state the tool holds.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.MemoryEntry
import com.garlalin.agent.android.state.MemoryRecallResult
import com.garlalin.agent.android.state.MemoryStore

import java.time.Duration
import java.time.Instant

import kotlinx.serialization.json.JsonObject

class MemoryTool(
    private val store: MemoryStore,
) : AndroidAgentTool {
    /**
     * Only "action" is required. The other properties matter only to the actions that read them,
     * and the enum names the same eight actions that execute dispatches on.
     */
    override val definition: ToolDefinition = ToolDefinition(
        name = "memory",
        description = "Semantic long-term memory system. Save facts, preferences, and recall them later.",
        parameters = ToolParameters(
            properties = buildMap {
                put("action", ToolProperty(type = "string", description = "Memory operation", enum = listOf("recall", "save", "list", "delete", "search_by_tag", "stats", "clear", "prune")))
                put("query", ToolProperty(type = "string", description = "Semantic query for recall"))
                put("content", ToolProperty(type = "string", description = "Content to save"))
                put("tags", ToolProperty(type = "string", description = "Comma-separated tags"))
                put("importance", ToolProperty(type = "number", description = "Importance score 0.0-1.0"))
                put("id", ToolProperty(type = "string", description = "Memory ID for delete"))
                put("tag", ToolProperty(type = "string", description = "Tag to search"))
                put("limit", ToolProperty(type = "number", description = "Result limit"))
                put("offset", ToolProperty(type = "number", description = "Pagination offset for list"))
                put("max_age_days", ToolProperty(type = "number", description = "Age threshold for prune"))
            },
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes the empty string and falls through to the else branch, so the
        // caller gets an error listing the valid actions.
        return when (arguments.string("action").orEmpty()) {
            "recall" -> recall(arguments)
            "save" -> save(arguments, context)
            "list" -> list(arguments)
            "delete" -> delete(arguments)
            "search_by_tag" -> searchByTag(arguments)
            "stats" -> stats()
            "clear" -> {
                // clear reads no arguments and is handled inline rather than through a helper.
                store.clear()
                toolSuccess("Memory cleared.")
            }

            "prune" -> prune(arguments)
            else -> toolError("Unknown action. Valid actions: recall, save, list, delete, search_by_tag, stats, clear, prune")
        }
    }

    private fun recall(arguments: JsonObject): ToolResult {
        // The query is trimmed before the emptiness check, so a whitespace-only query is rejected
        // like a missing one.
        val query = arguments.string("query")?.trim().orEmpty()
        if (query.isEmpty()) {
            return toolError("Missing query for recall.")
        }
        // The default limit of 5 is passed to the store as given.
        val limit = arguments.int("limit") ?: 5
        val results = store.recall(query, limit)
        if (results.isEmpty()) {
            return toolSuccess("No memories found matching \"$query\". Use save to store new memories.")
        }

        return buildString {
            append("Found ${results.size} memories for \"$query\":\n\n")
            // The blank-line separator goes only between entries, so the text has no trailing gap,
            // and numbering starts at 1.
            results.forEachIndexed { index, result ->
                append(formatRecallResult(index + 1, result))
                if (index != results.lastIndex) {
                    append("\n\n")
                }
            }
        }.let(::toolSuccess)
    }

    private fun save(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val content = arguments.string("content")?.trim().orEmpty()
        // Length is measured after trimming, so "  ab  " is rejected. Both bounds are inclusive: 3
        // and 2000 characters are accepted.
        if (content.length < 3) {
            return toolError("Memory content is too short (min 3 characters).")
        }
        if (content.length > 2000) {
            return toolError("Memory content is too long (max 2000 characters).")
        }

        // Defaults to 0.8 and is clamped, so 1.7 becomes 1.0 and -0.2 becomes 0.0. The percentage
        // in the reply truncates, so 0.855 shows as 85%.
        val importance = (arguments.double("importance") ?: 0.8).coerceIn(0.0, 1.0)
        val tags = arguments.stringList("tags")
        val entry = store.store(
            content = content,
            tags = tags,
            importance = importance,
            sourceConversationId = context.conversationId,
        )

        // Tags and content are echoed from the entry the store returned, not from the raw
        // arguments, and the content preview is cut to 120 characters.
        val tagSuffix = if (entry.tags.isEmpty()) "" else " with tags [${entry.tags.joinToString(", ")}]"
        return toolSuccess(
            "Memory saved$tagSuffix (importance: ${(importance * 100).toInt()}%).\n" +
                "ID: ${entry.id}\nContent: ${entry.content.take(120)}",
        )
    }

    private fun list(arguments: JsonObject): ToolResult {
        val limit = arguments.int("limit") ?: 10
        val offset = arguments.int("offset") ?: 0
        // The offset also shifts the displayed numbers, so a page with offset 10 starts at item 11
        // and continues the previous page's numbering.
        val entries = store.list(limit = limit, offset = offset)
        if (entries.isEmpty()) {
            return toolSuccess("No memories stored. Use save to store new memories.")
        }

        // The header count comes from stats and covers all stored memories, not just this page. It
        // is fetched only when the page is non-empty.
        val total = store.stats().totalCount
        return buildString {
            append("Memories ($total total):\n\n")
            entries.forEachIndexed { index, entry ->
                append(formatEntry(offset + index + 1, entry))
                if (index != entries.lastIndex) {
                    append("\n\n")
                }
            }
        }.let(::toolSuccess)
    }

    private fun delete(arguments: JsonObject): ToolResult {
        val id = arguments.string("id") ?: return toolError("Missing memory ID to delete.")
        // An ID the store does not delete still yields success, worded as possibly already
        // deleted.
        return if (store.delete(id)) {
            toolSuccess("Memory deleted: $id")
        } else {
            toolSuccess("No memory found with ID: $id. It may have already been deleted.")
        }
    }

    private fun searchByTag(arguments: JsonObject): ToolResult {
        // Falls back to "query" when "tag" is absent. The error is returned only when neither
        // argument is present.
        val source = arguments.string("tag") ?: arguments.string("query") ?: return toolError("Missing tag to search by.")
        val limit = arguments.int("limit") ?: 20
        val entries = store.searchByTag(source, limit)
        if (entries.isEmpty()) {
            return toolSuccess("No memories found with tag \"$source\".")
        }

        return buildString {
            append("Found ${entries.size} memories tagged \"$source\":\n\n")
            entries.forEachIndexed { index, entry ->
                append(formatEntry(index + 1, entry))
                if (index != entries.lastIndex) {
                    append("\n\n")
                }
            }
        }.let(::toolSuccess)
    }

    private fun stats(): ToolResult {
        val stats = store.stats()
        return toolSuccess(
            buildString {
                appendLine("Memory stats:")
                appendLine("Total memories: ${stats.totalCount}")
                // String.format uses the default locale, so the decimal separator may be a comma
                // on some devices.
                appendLine("Average importance: ${String.format("%.2f", stats.averageImportance)}")
                append("Unique tags: ${stats.uniqueTagCount}")
            },
        )
    }

    private fun prune(arguments: JsonObject): ToolResult {
        // The default threshold is 90 days. The reply echoes that threshold and the count returned
        // by the store.
        val maxAgeDays = arguments.int("max_age_days") ?: 90
        val removed = store.prune(maxAgeDays = maxAgeDays)
        return toolSuccess("Pruned $removed memories older than $maxAgeDays day(s) with low importance.")
    }

    private fun formatRecallResult(index: Int, result: MemoryRecallResult): String {
        val tags = if (result.entry.tags.isEmpty()) "" else " [${result.entry.tags.joinToString(", ")}]"
        return buildString {
            // Recall prints the full content, while formatEntry cuts content to 140 characters.
            append("$index. ${result.entry.content}$tags\n")
            // The relevance score is scaled to a percentage and truncated, so 0.678 shows as 67%.
            append("   ID: ${result.entry.id} | Relevance: ${(result.score * 100).toInt()}% | Importance: ${importanceBar(result.entry.importance)}")
        }
    }

    private fun formatEntry(index: Int, entry: MemoryEntry): String {
        val tags = if (entry.tags.isEmpty()) "" else " [${entry.tags.joinToString(", ")}]"
        return buildString {
            append("$index. ${entry.content.take(140)}$tags\n")
            append("   ID: ${entry.id} | ${formatAge(entry.createdAt)} | Importance: ${importanceBar(entry.importance)} | Accesses: ${entry.accessCount}")
        }
    }

    private fun importanceBar(importance: Double): String {
        // Filled cells are the floor of importance times 5. For example, 0.8 gives 4 filled and 1
        // empty, while 0.79 gives 3 filled.
        val filled = (importance.coerceIn(0.0, 1.0) * 5).toInt().coerceIn(0, 5)
        val empty = 5 - filled
        return "█".repeat(filled) + "░".repeat(empty)
    }

    private fun formatAge(createdAt: Instant): String {
        val duration = Duration.between(createdAt, Instant.now())
        // A createdAt later than now gives a negative duration, which is clamped to 0 and shown as
        // "just now".
        val seconds = duration.seconds.coerceAtLeast(0)
        return when {
            seconds < 60 -> "just now"
            // Integer division truncates in every branch, so 3,599 seconds shows as "59m ago".
            seconds < 3_600 -> "${seconds / 60}m ago"
            seconds < 86_400 -> "${seconds / 3_600}h ago"
            seconds < 2_592_000 -> "${seconds / 86_400}d ago"
            // A month is counted as 30 days (2,592,000 s) and a year as 365 days. So 100 days, or
            // 8,640,000 s, shows as "3mo ago".
            seconds < 31_536_000 -> "${seconds / 2_592_000}mo ago"
            else -> "${seconds / 31_536_000}y ago"
        }
    }
}
