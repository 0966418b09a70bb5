/*
 * Turns Ollama's newline-delimited JSON stream into LLM stream chunks, carrying partial lines
 * between network chunks. ingest is called with each piece of the body and finish once at the end
 * to flush a final line that lacks a newline. Each complete line is parsed as a JSON object whose
 * message content becomes text, whose tool calls become tool-call chunks, and whose done flag
 * becomes a usage chunk. The buffer and tool counter make an instance stateful, so it suits one
 * stream only.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

internal class OllamaNdjsonParser : StreamingChunkParser {
    private var buffer: String = ""
    /**
     * The counter grows across every line of the stream, so ids run "ollama_tool_0",
     * "ollama_tool_1" and so on.
     */
    private var toolIndex = 0

    override fun ingest(chunk: String): List<LlmStreamChunk> {
        buffer += chunk
        // For example, buffer "{a}\n{b" splits into ["{a}", "{b"]: "{a}" is parsed and "{b" is
        // kept; a chunk ending in '\n' leaves an empty remainder.
        val lines = buffer.split('\n')
        // The last piece may be an incomplete line; keep it for the next chunk.
        buffer = lines.lastOrNull().orEmpty()
        return lines.dropLast(1).flatMap(::parseLine)
    }

    override fun finish(): List<LlmStreamChunk> {
        // The leftover is parsed only when non-blank, then cleared; the tool counter is not reset.
        return buffer.takeIf { it.isNotBlank() }?.let(::parseLine).orEmpty().also {
            buffer = ""
        }
    }

    private fun parseLine(rawLine: String): List<LlmStreamChunk> {
        val line = rawLine.trim()
        if (line.isEmpty()) return emptyList()
        // Malformed JSON and values that are not objects are dropped silently, because jsonObject
        // throws inside runCatching.
        val json = runCatching { providerJson.parseToJsonElement(line).jsonObject }.getOrNull() ?: return emptyList()
        val events = mutableListOf<LlmStreamChunk>()
        json["message"]?.jsonObject?.let { message ->
            message["content"].stringOrNull()?.takeIf { it.isNotEmpty() }?.let { events += LlmStreamChunk.Text(it) }
            message["tool_calls"]?.jsonArray?.forEach { call ->
                val function = call.jsonObject["function"]?.jsonObject ?: return@forEach
                // Arguments always end up as a string: missing or null gives "{}", an object gives
                // its JSON text, and a string gives its content without quotes.
                val arguments = when (val args = function["arguments"]) {
                    null, JsonNull -> "{}"
                    is JsonObject, is JsonArray -> args.toString()
                    is JsonPrimitive -> args.contentOrNull ?: args.toString()
                    else -> args.toString()
                }
                events += LlmStreamChunk.ToolCall(
                    id = "ollama_tool_${toolIndex++}",
                    name = function["name"].stringOrNull().orEmpty(),
                    arguments = arguments
                )
            }
        }
        // Done comes after any text or tool calls from the same line, and a missing token count
        // becomes 0.
        if (json["done"].booleanOrNull() == true) {
            events += LlmStreamChunk.Done(
                TokenUsage(
                    inputTokens = json["prompt_eval_count"].intOrNull() ?: 0,
                    outputTokens = json["eval_count"].intOrNull() ?: 0
                )
            )
        }
        return events
    }
}
