/*
 * Turns an OpenAI-style server-sent-event stream into LlmStreamChunk values, one text fragment at
 * a time. Callers pass raw text to ingest as it arrives. Complete data lines are parsed, and the
 * trailing partial line is buffered until finish handles it along with any unflushed state. Tool
 * call fragments accumulate per index until a finish reason or the end marker emits them in index
 * order. An instance keeps state for one stream, so calls must follow arrival order and end with
 * finish.
 */
package com.garlalin.agent.android.llm.openai

import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class OpenAiSseParser {
    /**
     * Holds the text after the last newline, which may be an incomplete line; ingest("data:
     * a\ndata: b") processes "data: a" and keeps "data: b" here.
     */
    private var buffer = ""
    private var usage = TokenUsage()
    /**
     * Set by a finish reason; finish emits Done only while this is still set, so no second Done
     * follows a [DONE] marker.
     */
    private var pendingDone = false
    private val pendingToolCalls = linkedMapOf<Int, PendingToolCall>()
    /**
     * Scratch list shared by ingest and finish, cleared at the start of each call; callers receive
     * a copy.
     */
    private val output = mutableListOf<LlmStreamChunk>()

    fun ingest(chunk: String): List<LlmStreamChunk> {
        output.clear()
        buffer += chunk

        val lines = buffer.split('\n')
        // split always yields at least one element, and the last one is empty when the chunk ends
        // with a newline, so nothing is carried over.
        buffer = lines.lastOrNull().orEmpty()

        lines.dropLast(1).forEach(::processLine)
        return output.toList()
    }

    fun finish(): List<LlmStreamChunk> {
        output.clear()
        if (buffer.isNotBlank()) {
            processLine(buffer)
            buffer = ""
        }
        if (pendingToolCalls.isNotEmpty()) {
            flushPendingToolCalls()
        }
        if (pendingDone) {
            pendingDone = false
            output += LlmStreamChunk.Done(usage.copy())
        }
        return output.toList()
    }

    private fun processLine(line: String) {
        // Lines without this exact prefix, such as blank separators or event lines, are ignored.
        if (!line.startsWith("data: ")) return

        val payload = line.removePrefix("data: ").trim()
        if (payload == "[DONE]") {
            flushPendingToolCalls()
            pendingDone = false
            output += LlmStreamChunk.Done(usage.copy())
            return
        }

        // Payloads that are not valid JSON objects are dropped without output.
        val root = runCatching { codecJson.parseToJsonElement(payload) as? JsonObject }.getOrNull() ?: return
        root["error"]?.let { error ->
            val message = error.jsonObject["message"]?.jsonPrimitive?.content ?: "Unknown provider error"
            output += LlmStreamChunk.Error(message)
            return
        }

        // Each count keeps its earlier value when absent or non-numeric, so a later event
        // overrides only the fields it carries.
        root["usage"]?.jsonObject?.let { usageObj ->
            usage = usage.copy(
                inputTokens = usageObj["prompt_tokens"]?.stringOrNull()?.toIntOrNull() ?: usage.inputTokens,
                outputTokens = usageObj["completion_tokens"]?.stringOrNull()?.toIntOrNull() ?: usage.outputTokens,
                cacheReadTokens = root["usage"]?.jsonObject
                    ?.get("prompt_tokens_details")
                    ?.jsonObject
                    ?.get("cached_tokens")
                    ?.stringOrNull()
                    ?.toIntOrNull()
                    ?: usage.cacheReadTokens
            )
        }

        val choice = root["choices"]?.jsonArray?.firstOrNull()?.jsonObject ?: return
        val finishReason = choice["finish_reason"]?.stringOrNull()
        // Any non-blank finish reason ends the stream here: pending tool calls are flushed and
        // Done is deferred to the end marker or finish, so a delta in the same choice is ignored.
        if (!finishReason.isNullOrBlank()) {
            flushPendingToolCalls()
            pendingDone = true
            return
        }

        val delta = choice["delta"]?.jsonObject ?: return

        delta["reasoning_content"]?.stringOrNull()?.let { output += LlmStreamChunk.Thinking(it) }
        delta["content"]?.stringOrNull()?.let { output += LlmStreamChunk.Text(it) }

        delta["tool_calls"]?.jsonArray?.forEach { entry ->
            val call = entry.jsonObject
            // Entries without an index are all treated as index 0.
            val index = call["index"]?.stringOrNull()?.toIntOrNull() ?: 0
            val fn = call["function"]?.jsonObject
            val nameDelta = fn?.get("name")?.stringOrNull()
            val argDelta = fn?.get("arguments")?.stringOrNull().orEmpty()
            val current = pendingToolCalls[index]
            val idDelta = (call["id"] as? JsonPrimitive)?.contentOrNull

            // Without a name or a new id this is a continuation: append the argument fragment.
            if (nameDelta.isNullOrBlank() && (idDelta == null || idDelta == current?.id)) {
                if (current != null && argDelta.isNotEmpty()) {
                    pendingToolCalls[index] = current.copy(arguments = current.arguments + argDelta)
                }
                return@forEach
            }

            // Starts a new call at this index, replacing any earlier entry and resetting its
            // arguments to this fragment. The id falls back to the earlier id, then to a synthetic
            // one, for example "tool_2".
            pendingToolCalls[index] = PendingToolCall(
                id = idDelta ?: current?.id ?: "tool_$index",
                name = nameDelta ?: current?.name.orEmpty(),
                arguments = argDelta
            )
        }
    }

    private fun flushPendingToolCalls() {
        // Sorting by index puts index 0 before index 1 even if the calls first arrived in the
        // other order.
        pendingToolCalls.toSortedMap().values.forEach { call ->
            output += LlmStreamChunk.ToolCall(
                id = call.id,
                name = call.name,
                arguments = call.arguments
            )
        }
        pendingToolCalls.clear()
    }

    private data class PendingToolCall(
        val id: String,
        val name: String,
        val arguments: String
    )
}
