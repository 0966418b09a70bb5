/*
 * Exposes a knowledge base store as an agent tool. The action argument picks one of six branches,
 * and each branch checks its own arguments, calls the matching store method and turns the outcome
 * into a text success or error result. The store owns documents, chunking, scoring and counts;
 * this class only reads input and formats output. Bad input is returned as a tool error.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.KnowledgeBaseStore

import kotlinx.serialization.json.JsonObject

class KnowledgeBaseTool(
    private val store: KnowledgeBaseStore,
) : AndroidAgentTool {
    /**
     * Only action is required by the schema; which other fields a call needs depends on the action
     * and is checked in execute.
     */
    override val definition = ToolDefinition(
        name = "knowledge_base",
        description = "Manage the knowledge base: add documents, query for relevant information, list, read, remove and inspect stats.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Knowledge-base action",
                    enum = listOf("add", "query", "list", "read", "remove", "stats"),
                ),
                "name" to ToolProperty("string", "Document name for add"),
                "content" to ToolProperty("string", "Document content for add"),
                "query" to ToolProperty("string", "Query text for query"),
                "document_id" to ToolProperty("string", "Document ID for read/remove"),
                "max_results" to ToolProperty("number", "Max query results"),
            ),
            required = listOf("action"),
        ),
    )

    /**
     * A missing action becomes an empty string and falls through to the else branch, which lists
     * the valid actions.
     */
    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult = when (arguments.string("action").orEmpty()) {
        "add" -> {
            // Both values are trimmed before the check, so whitespace-only input counts as
            // missing.
            val name = arguments.string("name")?.trim().orEmpty()
            val content = arguments.string("content")?.trim().orEmpty()
            if (name.isEmpty() || content.isEmpty()) toolError("Missing name or content.") else {
                val document = store.addDocument(name, content)
                toolSuccess("Document \"$name\" added (${document.chunkCount} chunks, ${document.size} chars). ID: ${document.id}")
            }
        }
        "query" -> {
            val query = arguments.string("query")?.trim().orEmpty()
            if (query.isEmpty()) toolError("Missing query.") else {
                // Falls back to five results when no max_results value is read; any other value
                // goes to the store unchanged.
                val maxResults = arguments.int("max_results") ?: 5
                val results = store.query(query, maxResults)
                if (results.isEmpty()) toolSuccess("No relevant documents found for \"$query\".") else {
                    val output = buildString {
                        appendLine("Knowledge-base results for \"$query\":")
                        appendLine()
                        // Results are numbered from 1 in store order, and the score is formatted
                        // to two decimals with the default locale.
                        results.forEachIndexed { index, result ->
                            appendLine("[${index + 1}] ${result.document.name} (chunk ${result.chunk.index}, score ${"%.2f".format(result.score)})")
                            // Each chunk shows at most its first 320 characters, and the separator
                            // goes only between results, never after the last one.
                            append(result.chunk.text.take(320))
                            if (index != results.lastIndex) append("\n\n---\n\n")
                        }
                    }
                    toolSuccess(output)
                }
            }
        }
        "list" -> {
            val documents = store.listDocuments()
            if (documents.isEmpty()) toolSuccess("Knowledge base is empty.") else toolSuccess(
                documents.joinToString("\n") { document ->
                    "- ${document.name} (${document.chunkCount} chunks, ${document.size} chars) [${document.id}]"
                },
            )
        }
        "read" -> {
            // The return exits execute directly with an error, so a missing ID or an unknown
            // document never reaches the formatting below.
            val documentId = arguments.string("document_id") ?: return toolError("Missing document_id.")
            val document = store.readDocument(documentId) ?: return toolError("Document not found: $documentId")
            // Content over 8,000 characters is cut: a 10,000-character document shows its first
            // 8,000 characters, then a note giving 10000 total chars.
            val preview = if (document.content.length > 8_000) {
                "${document.content.take(8_000)}\n\n[... truncated, ${document.content.length} total chars]"
            } else {
                document.content
            }
            toolSuccess("Document: ${document.name}\nChunks: ${document.chunkCount}\n\n$preview")
        }
        "remove" -> {
            val documentId = arguments.string("document_id") ?: return toolError("Missing document_id.")
            // The Boolean from removeDocument decides the outcome, and false is reported as
            // document not found.
            if (store.removeDocument(documentId)) toolSuccess("Document removed: $documentId") else toolError("Document not found: $documentId")
        }
        "stats" -> {
            // All three counts come from a single stats call, so the reported figures belong to
            // the same store snapshot.
            val stats = store.stats()
            toolSuccess(
                "Knowledge base stats:\n" +
                    "Documents: ${stats.totalDocuments}\n" +
                    "Chunks: ${stats.totalChunks}\n" +
                    "Total characters: ${stats.totalCharacters}",
            )
        }
        else -> toolError("Unknown action. Valid actions: add, query, list, read, remove, stats")
    }
}
