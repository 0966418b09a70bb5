/*
 * Exposes locally stored notes as an agent tool whose single action argument selects create, list,
 * search or read. execute sends each call to one private handler per action, which reads its own
 * arguments, calls NotesStore and turns the result into a plain-text ToolResult. A missing
 * required field or an unknown id comes back as a tool error, while an empty store or a search
 * with no hits succeeds with a hint message. The file-level previewLine and previewContent helpers
 * build the short summaries that list and search print.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.NoteEntry
import com.garlalin.agent.android.state.NotesStore
import com.garlalin.agent.android.state.formatTimestamp
import kotlinx.serialization.json.JsonObject

/**
 * The injected store is the only state, so every call reads current data from it.
 */
class NotesTool(
    private val store: NotesStore,
) : AndroidAgentTool {
    /**
     * Only action is required by the schema; title, content, query and id are required per action
     * and checked inside the handlers, and tags travel as one comma-separated string.
     */
    override val definition = ToolDefinition(
        name = "notes",
        description = "Create, list, search and read personal notes stored locally on the device.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("create", "list", "search", "read"),
                ),
                "title" to ToolProperty(
                    type = "string",
                    description = "Note title for create",
                ),
                "content" to ToolProperty(
                    type = "string",
                    description = "Note content for create",
                ),
                "tags" to ToolProperty(
                    type = "string",
                    description = "Comma-separated note tags",
                ),
                "query" to ToolProperty(
                    type = "string",
                    description = "Search keyword",
                ),
                "id" to ToolProperty(
                    type = "string",
                    description = "Note ID for read",
                ),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        // Any value other than the four exact, case-sensitive names, including a null from string,
        // ends in the error that lists the valid actions.
        return when (arguments.string("action")) {
            "create" -> create(arguments)
            "list" -> list()
            "search" -> search(arguments)
            "read" -> read(arguments)
            else -> toolError("Unknown action. Valid actions: create, list, search, read")
        }
    }

    /**
     * Title and content are both required; the first one missing is reported and nothing is
     * stored.
     */
    private fun create(arguments: JsonObject): ToolResult {
        val title = arguments.string("title") ?: return toolError("Missing 'title' parameter")
        val content = arguments.string("content") ?: return toolError("Missing 'content' parameter")
        // Tags are split on commas, trimmed and emptied entries dropped: " work, ,urgent " becomes
        // [work, urgent]. Absent tags give an empty list.
        val tags = arguments.string("tags")
            ?.split(',')
            ?.map(String::trim)
            ?.filter(String::isNotEmpty)
            ?: emptyList()
        // The id is taken from the note the store returns; echoing it lets the caller pass it to
        // read later.
        val note = store.createNote(title = title, content = content, tags = tags)
        return toolSuccess("Note created: \"$title\" [id: ${note.id}]")
    }

    private fun list(): ToolResult {
        val notes = store.listNotes()
        // An empty store counts as success, so the agent gets a hint to create a note rather than
        // a failure.
        if (notes.isEmpty()) {
            return toolSuccess("No notes found. Use 'create' to add one.")
        }
        return toolSuccess(
            buildString {
                // Each note becomes a block: the title line with tags, up to 80 characters of
                // content, then timestamp and id.
                appendLine("Notes (${notes.size}):")
                appendLine()
                notes.forEach { note ->
                    appendLine(note.previewLine())
                    appendLine("  ${note.previewContent(limit = 80)}")
                    appendLine("  Updated: ${note.formatTimestamp()} | ID: ${note.id}")
                    // This blank line separates blocks; the one after the last note is removed by
                    // the trimEnd below.
                    appendLine()
                }
            }.trimEnd(),
        )
    }

    private fun search(arguments: JsonObject): ToolResult {
        // Only the presence of query is checked here; how notes match is decided by
        // NotesStore.searchNotes.
        val query = arguments.string("query") ?: return toolError("Missing 'query' parameter for search")
        val matches = store.searchNotes(query)
        if (matches.isEmpty()) {
            return toolSuccess("No notes matching '$query'")
        }
        return toolSuccess(
            buildString {
                // The suffix gives "Found 1 note" for one match and "Found 3 notes" for three.
                appendLine("Found ${matches.size} note${if (matches.size == 1) "" else "s"} matching '$query':")
                appendLine()
                matches.forEach { note ->
                    appendLine("- ${note.title}")
                    appendLine("  ${note.previewContent(limit = 120)}")
                    appendLine("  ID: ${note.id}")
                    appendLine()
                }
            }.trimEnd(),
        )
    }

    /**
     * Unlike list and search, read returns the full content; a missing id and an id with no note
     * are separate errors.
     */
    private fun read(arguments: JsonObject): ToolResult {
        val id = arguments.string("id") ?: return toolError("Missing 'id' parameter for read")
        val note = store.getNote(id) ?: return toolError("Note not found with ID: $id")
        return toolSuccess(
            buildString {
                appendLine("Title: ${note.title}")
                // The Tags line is left out entirely when the note has no tags.
                if (note.tags.isNotEmpty()) {
                    appendLine("Tags: ${note.tags.joinToString(", ")}")
                }
                appendLine("Updated: ${note.formatTimestamp()}")
                appendLine()
                // append rather than appendLine, and no trimEnd, so the content is returned
                // exactly as stored, with its own line breaks.
                append(note.content)
            },
        )
    }

}

/**
 * Gives "- title" plus bracketed tags when there are any: title Groceries with tags home and
 * weekly yields "- Groceries [home, weekly]", and with no tags just "- Groceries".
 */
internal fun NoteEntry.previewLine(): String {
    val tagsBlock = if (tags.isEmpty()) "" else " [${tags.joinToString(", ")}]"
    return "- $title$tagsBlock"
}

/**
 * Newlines become spaces so the preview stays on one line, then the text is cut to limit
 * characters, with "..." added only when something was cut. With limit 5, "ab\ncdefg" becomes "ab
 * cdefg" and returns "ab cd..."; "hello" is returned unchanged.
 */
internal fun NoteEntry.previewContent(limit: Int): String {
    val compact = content.replace('\n', ' ')
    return compact.take(limit) + if (compact.length > limit) "..." else ""
}
