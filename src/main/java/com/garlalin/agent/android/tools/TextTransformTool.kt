/*
 * Applies one named string transformation to the "text" argument and returns the output as a tool
 * result. The definition advertises the operations and their optional parameters. `execute` reads
 * "text" and "operation", then dispatches in a single `when`. Operations that cannot fail return
 * `toolSuccess` directly. Base64 and URL decoding catch exceptions and turn them into `toolError`.
 * The regex and truncate branches read their extra arguments only when they are selected.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject
import java.net.URLDecoder
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.Base64
import java.util.Locale

class TextTransformTool : AndroidAgentTool {
    /**
     * Only "text" and "operation" are required; "pattern", "replacement" and "max_length" are read
     * solely by the regex and truncate branches.
     */
    override val definition = ToolDefinition(
        name = "text_transform",
        description = "Transform text: case conversion, slug, reverse, count, encode/decode, regex.",
        parameters = ToolParameters(
            properties = mapOf(
                "text" to ToolProperty("string", "Input text"),
                "operation" to ToolProperty("string", "Operation", listOf(
                    "uppercase", "lowercase", "title_case", "camel_case", "snake_case",
                    "slug", "reverse", "word_count", "char_count", "line_count",
                    "trim", "base64_encode", "base64_decode", "url_encode", "url_decode",
                    "regex_match", "regex_replace", "truncate",
                )),
                "pattern" to ToolProperty("string", "Regex pattern"),
                "replacement" to ToolProperty("string", "Replacement for regex_replace"),
                "max_length" to ToolProperty("number", "Max length for truncate"),
            ),
            required = listOf("text", "operation"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // Absent "text" or "operation" becomes an empty string, so an empty operation falls
        // through to the unknown-operation error.
        val text = arguments.string("text").orEmpty()
        val operation = arguments.string("operation").orEmpty()

        // As an example of snake_case, "camelCase Text" becomes "camel_Case _Text" after prefixing
        // capitals, then "camel_case__text", and finally "camel_case_text" once repeated
        // underscores are collapsed.
        return when (operation) {
            "uppercase" -> toolSuccess(text.uppercase())
            "lowercase" -> toolSuccess(text.lowercase())
            "title_case" -> toolSuccess(
                text.split("\\s+".toRegex()).joinToString(" ") { word ->
                    word.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.ROOT) else it.toString() }
                },
            )
            "camel_case" -> {
                // Splitting leading whitespace yields an empty first element, which the filter
                // drops; "hello big World" becomes "helloBigWorld".
                val words = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }
                toolSuccess(
                    words.firstOrNull().orEmpty().lowercase() +
                        words.drop(1).joinToString("") { it.lowercase().replaceFirstChar { c -> c.titlecase(Locale.ROOT) } },
                )
            }
            "snake_case" -> toolSuccess(
                text.replace("([A-Z])".toRegex(), "_$1")
                    .replace("[^A-Za-z0-9_]+".toRegex(), "_")
                    .lowercase()
                    .replace("_+".toRegex(), "_")
                    .trim('_'),
            )
            "slug" -> toolSuccess(
                text.lowercase().replace("[^a-z0-9]+".toRegex(), "-").trim('-'),
            )
            "reverse" -> toolSuccess(text.reversed())
            "word_count" -> {
                // Empty or all-whitespace text splits into empty pieces only, so after filtering
                // the count is 0.
                val words = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }
                toolSuccess(words.size.toString())
            }
            "char_count" -> toolSuccess(text.length.toString())
            "line_count" -> toolSuccess(text.lineSequence().count().toString())
            "trim" -> toolSuccess(text.trim())
            "base64_encode" -> toolSuccess(
                Base64.getEncoder().encodeToString(text.toByteArray(StandardCharsets.UTF_8)),
            )
            "base64_decode" -> runCatching {
                // An illegal Base64 input throws and is reported as "Invalid base64"; decoded
                // bytes that are not valid UTF-8 are replaced rather than thrown.
                String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8)
            }.fold({ toolSuccess(it) }, { toolError("Invalid base64") })
            "url_encode" -> toolSuccess(URLEncoder.encode(text, StandardCharsets.UTF_8))
            "url_decode" -> runCatching {
                // A malformed percent escape makes the decoder throw, which becomes "Invalid URL
                // encoding".
                URLDecoder.decode(text, StandardCharsets.UTF_8)
            }.fold({ toolSuccess(it) }, { toolError("Invalid URL encoding") })
            "regex_match" -> {
                // Returning here exits `execute` with an error before any matching is attempted.
                val pattern = arguments.string("pattern") ?: return toolError("Missing pattern")
                // With pattern \d+ on "a1b22", the matches are "1" and "22", so the output is
                // "1\n22".
                val matches = Regex(pattern).findAll(text).map { it.value }.toList()
                toolSuccess(if (matches.isEmpty()) "No matches" else matches.joinToString("\n"))
            }
            "regex_replace" -> {
                val pattern = arguments.string("pattern") ?: return toolError("Missing pattern")
                val replacement = arguments.string("replacement").orEmpty()
                // The replacement goes through Kotlin's `Regex` replace, so "$1" in it refers to
                // the first capture group.
                toolSuccess(text.replace(Regex(pattern), replacement))
            }
            "truncate" -> {
                // Defaults to 100, and zero or negative values are raised to 1; "abcdef" with
                // max_length 3 gives "abc...", so the output can exceed max by three characters.
                val max = (arguments.int("max_length") ?: 100).coerceAtLeast(1)
                toolSuccess(if (text.length > max) text.take(max) + "..." else text)
            }
            else -> toolError("Unknown operation: $operation")
        }
    }
}
