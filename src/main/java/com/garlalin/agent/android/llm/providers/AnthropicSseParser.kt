/*
 * Turns Anthropic server-sent-event text into LlmStreamChunk values as the network delivers it.
 * ingest joins each new piece onto a leftover partial line and splits the text into whole lines.
 * It tracks the latest event name and parses each data line as JSON, passing it to parseEvent.
 * parseEvent keeps state across events: token counts from message_start and message_delta, plus
 * the tool id, name and argument fragments gathered between content_block_start and
 * content_block_stop. A Done chunk with the totals is emitted on message_stop, so one instance
 * serves exactly one response, fed in order.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.util.UUID

internal class AnthropicSseParser : StreamingChunkParser {
    /**
     * Holds the trailing unfinished line between ingest calls.
     */
    private var buffer = ""
    /**
     * Set by an "event:" line and cleared by the blank line that ends each event.
     */
    private var currentEventType = ""
    private var currentToolId = ""
    private var currentToolName = ""
    /**
     * Concatenated partial_json fragments, emitted as a raw string without being parsed.
     */
    private var currentToolArgs = ""
    private var inputTokens = 0
    private var outputTokens = 0
    private var cacheReadTokens = 0
    private var cacheWriteTokens = 0

    override fun ingest(chunk: String): List<LlmStreamChunk> {
        buffer += chunk
        val chunks = mutableListOf<LlmStreamChunk>()
        // For example, "data: {...}\nda" splits into two pieces: the first is processed now and
        // "da" waits for the next chunk; if the chunk ends in "\n", the kept piece is "" and the
        // buffer empties.
        val lines = buffer.split('\n')
        // The last piece may be an incomplete line; keep it for the next chunk.
        buffer = lines.lastOrNull().orEmpty()

        lines.dropLast(1).forEach { rawLine ->
            val line = rawLine.trimEnd('\r')
            when {
                line.isBlank() -> currentEventType = ""
                line.startsWith("event: ") -> currentEventType = line.removePrefix("event: ").trim()
                line.startsWith("data: ") -> {
                    // A data line that is not a JSON object is skipped instead of ending the
                    // stream.
                    val payload = runCatching {
                        providerJson.parseToJsonElement(line.removePrefix("data: ").trim()).jsonObject
                    }.getOrNull() ?: return@forEach
                    // Without a preceding "event:" line, the payload's own type field picks the
                    // handler.
                    val eventType = currentEventType.ifBlank { payload["type"].stringOrNull().orEmpty() }
                    chunks += parseEvent(eventType, payload)
                }
            }
        }

        return chunks
    }

    /**
     * Anything still in the buffer when the stream ends is dropped, since a line without a newline
     * is never processed.
     */
    override fun finish(): List<LlmStreamChunk> = emptyList()

    private fun parseEvent(
        eventType: String,
        payload: JsonObject,
    ): List<LlmStreamChunk> {
        return when (eventType) {
            "message_start" -> {
                val usage = payload["message"]?.jsonObject?.get("usage")?.jsonObject
                // A missing field keeps the earlier value instead of resetting it to zero.
                inputTokens = usage?.get("input_tokens").intOrNull() ?: inputTokens
                cacheReadTokens = usage?.get("cache_read_input_tokens").intOrNull() ?: cacheReadTokens
                cacheWriteTokens =
                    usage?.get("cache_creation_input_tokens").intOrNull() ?: cacheWriteTokens
                emptyList()
            }
            "content_block_start" -> {
                val block = payload["content_block"]?.jsonObject
                // Only tool_use blocks reset tool state; the stop events of text and thinking
                // blocks therefore find a blank name and emit nothing.
                if (block?.get("type").stringOrNull() == "tool_use") {
                    if (block == null) return emptyList()
                    currentToolId = block["id"].stringOrNull() ?: ""
                    currentToolName = block["name"].stringOrNull() ?: ""
                    currentToolArgs = ""
                }
                emptyList()
            }
            "content_block_delta" -> {
                val delta = payload["delta"]?.jsonObject ?: return emptyList()
                when (delta["type"].stringOrNull()) {
                    "text_delta" -> listOf(LlmStreamChunk.Text(delta["text"].stringOrNull().orEmpty()))
                    "thinking_delta" -> {
                        listOf(LlmStreamChunk.Thinking(delta["thinking"].stringOrNull().orEmpty()))
                    }
                    "input_json_delta" -> {
                        currentToolArgs += delta["partial_json"].stringOrNull().orEmpty()
                        emptyList()
                    }
                    else -> emptyList()
                }
            }
            "content_block_stop" -> {
                if (currentToolName.isBlank()) {
                    emptyList()
                } else {
                    val chunk =
                        LlmStreamChunk.ToolCall(
                            id = currentToolId.ifBlank { UUID.randomUUID().toString() },
                            name = currentToolName,
                            arguments = currentToolArgs,
                        )
                    // Clearing the state here stops the next block's stop event from emitting this
                    // tool call again.
                    currentToolId = ""
                    currentToolName = ""
                    currentToolArgs = ""
                    listOf(chunk)
                }
            }
            "message_delta" -> {
                // The count is overwritten, not added, so the last reported value wins.
                outputTokens = payload["usage"]?.jsonObject?.get("output_tokens").intOrNull() ?: outputTokens
                emptyList()
            }
            "message_stop" -> listOf(
                LlmStreamChunk.Done(
                    usage = TokenUsage(
                        inputTokens = inputTokens,
                        outputTokens = outputTokens,
                        cacheWriteTokens = cacheWriteTokens,
                        cacheReadTokens = cacheReadTokens,
                    ),
                ),
            )
            "error" -> listOf(LlmStreamChunk.Error(payload["error"]?.jsonObject?.get("message").stringOrNull().orEmpty()))
            else -> emptyList()
        }
    }
}
