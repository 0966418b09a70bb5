/*
 * Turns provider-neutral LlmMessage lists into the JSON message arrays of two chat APIs, sets
 * authentication headers, and streams an HTTP response body into LlmStreamChunk values. The two
 * message builders walk each message by role, dropping system messages and reshaping tool results,
 * images and tool calls into each API's block layout. Small JSON helpers convert plain Kotlin maps
 * and read primitives leniently. bufferedStreamRequest runs an OkHttp call inside a cold flow,
 * turns failed statuses into LlmError, then decodes the body piece by piece into text for a
 * StreamingChunkParser, calling ingest for each piece and finish once at the end.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmError
import com.garlalin.agent.android.core.llm.LlmErrorCode
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import java.util.Base64
import kotlin.io.use
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okio.Buffer

/**
 * Shared Json instance; ignoreUnknownKeys only matters when decoding into serializable classes,
 * not for the parseToJsonElement calls in this file.
 */
internal val providerJson = Json {
    ignoreUnknownKeys = true
}

/**
 * JSON media type with an explicit UTF-8 charset, for building request bodies.
 */
internal val providerMediaType = "application/json; charset=utf-8".toMediaType()

private const val ANTHROPIC_VERSION = "2023-06-01"

private const val ANTHROPIC_BETA = "prompt-caching-2024-07-31"

/**
 * A blank or whitespace-only key adds no credential header at all, but the version and beta
 * headers are still set. For example, a base URL containing anthropic.com with key " abc " gets
 * x-api-key "abc", while any other URL gets "Authorization: Bearer abc". A key already starting
 * with "Bearer " is not prefixed a second time. Returns the same builder for chaining.
 */
internal fun Request.Builder.applyAnthropicAuth(baseUrl: String, apiKey: String): Request.Builder {
    val trimmed = apiKey.trim()
    if (trimmed.isNotEmpty()) {
        if (shouldUseNativeAnthropicAuth(baseUrl)) {
            header("x-api-key", trimmed)
        } else {
            header(
                "Authorization",
                if (trimmed.startsWith("Bearer ")) trimmed else "Bearer $trimmed",
            )
        }
    }
    // Sent on every request, whichever credential header was chosen and even when no key was
    // given.
    header("anthropic-version", ANTHROPIC_VERSION)
    header("anthropic-beta", ANTHROPIC_BETA)
    return this
}

private fun shouldUseNativeAnthropicAuth(baseUrl: String): Boolean {
    // Case-insensitive substring test over the whole URL string, so a match anywhere in it,
    // including the path or query, selects the x-api-key header.
    val normalized = baseUrl.lowercase()
    return normalized.contains("anthropic.com")
}

/**
 * Convert a list of normalized LlmMessages into Anthropic's JSON
 * message format. Anthropic uses typed blocks (text, image, tool_use,
 * tool_result) inside a single content array. SYSTEM messages are
 * excluded.
 */
internal fun buildAnthropicMessages(messages: List<LlmMessage>): JsonArray =
    buildJsonArray {
        for (m in messages) {
            when (m.role) {
                // System messages contribute nothing to this array.
                LlmRole.SYSTEM -> Unit
                // A tool message becomes a user-role entry holding one tool_result block per
                // ToolResult. Other block kinds in it are dropped, and a tool message with no
                // ToolResult blocks adds no entry.
                LlmRole.TOOL -> {
                    val results = m.content.filterIsInstance<LlmContentBlock.ToolResult>()
                    if (results.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("role", JsonPrimitive("user"))
                                put(
                                    "content",
                                    buildJsonArray {
                                        for (r in results) {
                                            add(
                                                buildJsonObject {
                                                    put("type", JsonPrimitive("tool_result"))
                                                    put("tool_use_id", JsonPrimitive(r.id))
                                                    // The result is sent as a plain string, not as a
                                                    // nested block array.
                                                    put("content", JsonPrimitive(r.content))
                                                    put("is_error", JsonPrimitive(r.isError))
                                                },
                                            )
                                        }
                                    },
                                )
                            },
                        )
                    }
                }
                else -> {
                    // For every other role, ToolResult blocks are dropped, and the remaining
                    // blocks keep their original order.
                    val blocks = buildJsonArray {
                        for (block in m.content) {
                            when (block) {
                                is LlmContentBlock.Text -> add(
                                    buildJsonObject {
                                        put("type", JsonPrimitive("text"))
                                        put("text", JsonPrimitive(block.text))
                                    },
                                )
                                is LlmContentBlock.Image -> add(
                                    buildJsonObject {
                                        put("type", JsonPrimitive("image"))
                                        put(
                                            "source",
                                            buildJsonObject {
                                                put("type", JsonPrimitive("base64"))
                                                put(
                                                    "media_type",
                                                    JsonPrimitive(block.mimeType),
                                                )
                                                // Standard Base64 with padding, placed inline with
                                                // the block's MIME type.
                                                put(
                                                    "data",
                                                    JsonPrimitive(
                                                        Base64
                                                            .getEncoder()
                                                            .encodeToString(block.data),
                                                    ),
                                                )
                                            },
                                        )
                                    },
                                )
                                is LlmContentBlock.ToolCall -> add(
                                    buildJsonObject {
                                        put("type", JsonPrimitive("tool_use"))
                                        put("id", JsonPrimitive(block.id))
                                        put("name", JsonPrimitive(block.name))
                                        // Arguments that are not valid JSON or not a JSON object,
                                        // such as "oops" or "[1,2]", are replaced by an empty
                                        // object instead of failing the whole request.
                                        val parsed = runCatching {
                                            providerJson
                                                .parseToJsonElement(block.arguments)
                                                .jsonObject
                                        }.getOrNull() ?: JsonObject(emptyMap())
                                        put("input", parsed)
                                    },
                                )
                                is LlmContentBlock.ToolResult -> Unit
                            }
                        }
                    }
                    // A message whose blocks were all dropped, or whose content was empty, is left
                    // out rather than sent with an empty content array.
                    if (blocks.isNotEmpty()) {
                        add(
                            buildJsonObject {
                                put("role", JsonPrimitive(m.role.wireName))
                                put("content", blocks)
                            },
                        )
                    }
                }
            }
        }
    }

/**
 * Convert LlmMessages into Ollama's chat message format. A non-blank
 * [systemPrompt] becomes the leading system message; tool results are
 * joined into a single `tool` message.
 */
internal fun buildOllamaMessages(messages: List<LlmMessage>, systemPrompt: String): JsonArray =
    buildJsonArray {
        // The system prompt comes first, and only when it is not blank. System-role messages in
        // the list are skipped even then.
        if (systemPrompt.isNotBlank()) {
            add(
                buildJsonObject {
                    put("role", JsonPrimitive("system"))
                    put("content", JsonPrimitive(systemPrompt))
                },
            )
        }
        for (m in messages) {
            when (m.role) {
                LlmRole.SYSTEM -> continue
                LlmRole.TOOL -> {
                    val results = m.content.filterIsInstance<LlmContentBlock.ToolResult>()
                    // Results are joined with newlines, and their ids and error flags are not
                    // sent. Two results "a" and "b" give content "a\nb", and blank joined content
                    // adds no entry.
                    val content = results.joinToString("\n") { it.content }
                    if (content.isNotBlank()) {
                        add(
                            buildJsonObject {
                                put("role", JsonPrimitive("tool"))
                                put("content", JsonPrimitive(content))
                            },
                        )
                    }
                }
                else -> {
                    // Text blocks are joined with newlines. The entry is kept if there is any
                    // text, image or tool call, and content is always present, as "" when there is
                    // no text.
                    val text = m.content.filterIsInstance<LlmContentBlock.Text>().joinToString("\n") { it.text }
                    val images = m.content.filterIsInstance<LlmContentBlock.Image>()
                    val tools = m.content.filterIsInstance<LlmContentBlock.ToolCall>()
                    if (text.isBlank() && images.isEmpty() && tools.isEmpty()) continue
                    add(
                        buildJsonObject {
                            put("role", JsonPrimitive(m.role.wireName))
                            put("content", JsonPrimitive(text))
                            if (images.isNotEmpty()) {
                                put(
                                    "images",
                                    buildJsonArray {
                                        // Images are sent as bare Base64 strings; the MIME type is
                                        // not carried.
                                        images.forEach { add(JsonPrimitive(Base64.getEncoder().encodeToString(it.data))) }
                                    },
                                )
                            }
                            if (tools.isNotEmpty()) {
                                put(
                                    "tool_calls",
                                    buildJsonArray {
                                        tools.forEach { add(buildJsonObject {
                                            put("function", buildJsonObject {
                                                put("name", JsonPrimitive(it.name))
                                                // Any JSON value is accepted here, not only objects.
                                                // Only unparseable arguments fall back to an empty
                                                // object, and no call id is sent.
                                                put("arguments", runCatching { providerJson.parseToJsonElement(it.arguments) }.getOrNull() ?: JsonObject(emptyMap()))
                                            })
                                        }) }
                                    },
                                )
                            }
                        },
                    )
                }
            }
        }
    }

/**
 * Each value is converted by the private Any? overload, so nested maps and lists become nested
 * JSON.
 */
internal fun Map<String, Any?>.toJsonElement(): JsonElement =
    buildJsonObject {
        forEach { (key, value) -> put(key, value.toJsonElement()) }
    }

// Maps plain Kotlin values onto JSON; map entries with non-string keys are skipped.
private fun Any?.toJsonElement(): JsonElement =
    when (this) {
        // Existing JsonElements pass through unchanged. Anything unmatched becomes its toString()
        // string, including Kotlin arrays, which are not Iterable.
        null -> JsonNull
        is JsonElement -> this
        is String -> JsonPrimitive(this)
        is Number -> JsonPrimitive(this)
        is Boolean -> JsonPrimitive(this)
        is Map<*, *> -> buildJsonObject {
            forEach { (key, value) ->
                if (key is String) put(key, value.toJsonElement())
            }
        }
        is Iterable<*> -> buildJsonArray {
            forEach { add(it.toJsonElement()) }
        }
        else -> JsonPrimitive(toString())
    }

/**
 * JsonNull yields null, a number such as 5 yields "5", and objects or arrays make jsonPrimitive
 * throw, which is caught and turned into null.
 */
internal fun JsonElement?.stringOrNull(): String? =
    runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()

/**
 * Reads the primitive's content, so both 42 and "42" give 42, while "4.0" or an out-of-range value
 * gives null.
 */
internal fun JsonElement?.intOrNull(): Int? =
    runCatching { this?.jsonPrimitive?.contentOrNull?.toIntOrNull() }.getOrNull()

/**
 * Only exactly "true" or "false" are accepted, from a string or a boolean literal; "TRUE" or "1"
 * gives null.
 */
internal fun JsonElement?.booleanOrNull(): Boolean? =
    runCatching { this?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() }.getOrNull()

/**
 * Turns the text of a streamed response body, read in arbitrary pieces, into stream chunks;
 * [finish] flushes what is still buffered when the body ends.
 */
internal interface StreamingChunkParser {
    // Pieces can end in the middle of a record, so an implementation has to keep partial input
    // between calls and may return nothing for a piece.
    fun ingest(chunk: String): List<LlmStreamChunk>

    // Called once after the last ingest, when the body ends normally.
    fun finish(): List<LlmStreamChunk>
}

private const val DEFAULT_ANTHROPIC_OUTPUT_TOKENS = 8_192

// Number of leading bytes in this buffer that end on a complete UTF-8 character.
internal fun Buffer.completeUtf8Length(): Long {
    // Scans back from the last byte over at most four bytes, the longest UTF-8 sequence, to find
    // the lead byte of the final character.
    var i = size - 1
    while (i >= 0 && size - i <= 4) {
        val b = this[i].toInt() and 0xFF
        // Skips continuation bytes (10xxxxxx). The first other byte found sets how many bytes its
        // character needs.
        if (b and 0xC0 != 0x80) {
            val need = when {
                b and 0xE0 == 0xC0 -> 2
                b and 0xF0 == 0xE0 -> 3
                b and 0xF8 == 0xF0 -> 4
                else -> 1
            }
            // For example, "ab" followed by E2 82 (two of the three bytes of a character) finds E2
            // at index 2 with only 2 bytes present, so it returns 2 and only "ab" is decoded. An
            // empty buffer returns 0.
            return if (size - i >= need) size else i
        }
        i--
    }
    // No lead byte among the last four bytes: the whole buffer is released and left to the
    // decoder.
    return size
}

/**
 * Execute a built request, turn any non-2xx into an [LlmError] (Ollama
 * `/api/chat` calls get an API_ERROR with the raw body, others are
 * classified), and stream the body through [parser]. A missing body
 * throws a STREAMING_ERROR. Cancellation is honoured between reads.
 */
internal fun bufferedStreamRequest(
    callFactory: Call.Factory,
    request: Request,
    parser: StreamingChunkParser,
): Flow<LlmStreamChunk> = flow {
    // The call runs synchronously on the collecting coroutine's thread each time the flow is
    // collected. The use block closes the response on success, error or cancellation.
    callFactory.newCall(request).execute().use { response ->
        if (!response.isSuccessful) {
            // The error body is read in full for the message; a missing body becomes "".
            val latestBody = response.body?.string().orEmpty()
            // A 404 on /api/chat, for example, throws "Ollama error (404): <body>" with API_ERROR
            // and code 404. Every other path goes through LlmError.classify.
            val providerName = if (request.url.encodedPath.startsWith("/api/chat")) {
                "Ollama error (${response.code}): $latestBody"
            } else {
                null
            }
            if (providerName != null) {
                throw LlmError(providerName, LlmErrorCode.API_ERROR, response.code)
            }
            throw LlmError.classify(response.code, latestBody)
        }
        val responseBody = response.body
            ?: throw LlmError("No response body", LlmErrorCode.STREAMING_ERROR)
        val source = responseBody.source()
        val buffer = Buffer()
        while (true) {
            // Cancellation is checked only between reads, not during a blocked read.
            currentCoroutineContext().ensureActive()
            // Appends at most 8,192 bytes to the buffer and returns -1 at end of body.
            val bytesRead = source.read(buffer, 8_192L)
            if (bytesRead == -1L) break
            // Decodes only up to the last complete UTF-8 character; the bytes of a character split
            // across two reads stay in the buffer until the rest of it arrives.
            val bufferedText = buffer.readUtf8(buffer.completeUtf8Length())
            // A read that delivered only part of a multibyte character decodes to "", and the
            // parser is not called.
            if (bufferedText.isNotEmpty()) {
                parser.ingest(bufferedText).forEach { emit(it) }
            }
        }
        if (buffer.size > 0L) {
            // Bytes still held at end of body are a truncated character. They are decoded anyway,
            // so they reach the parser as replacement characters instead of being lost.
            parser.ingest(buffer.readUtf8()).forEach { emit(it) }
        }
        // Runs only after the body has ended normally, once every piece has been ingested.
        parser.finish().forEach { emit(it) }
    }
}
