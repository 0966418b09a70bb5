/*
 * Turns the agent's role-based messages and tool definitions into a chat-completions JSON request
 * body, and adds a lenient reader for string fields. buildOpenAiChatCompletionRequest sets the
 * top-level fields and hands the message list to convertMessages. convertMessages puts the system
 * prompt first, then maps each message by its role. Tool calls and tool results become the
 * separate structures the wire format expects.
 */
package com.garlalin.agent.android.llm.openai

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.tool.ToolDefinition
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Decoding with this configuration skips keys the target classes don't declare instead of failing.
 */
internal val codecJson = Json { ignoreUnknownKeys = true }

/**
 * The stream_options object with include_usage is written even when stream is false.
 */
internal fun buildOpenAiChatCompletionRequest(
    messages: List<LlmMessage>,
    tools: List<ToolDefinition>?,
    systemPrompt: String,
    model: String,
    stream: Boolean = true,
    thinking: Map<String, Any>? = null,
): JsonObject {
    return buildJsonObject {
        put("model", model)
        put("stream", stream)
        put("stream_options", buildJsonObject {
            put("include_usage", true)
        })
        put("messages", convertMessages(messages, systemPrompt))
        // The thinking parameters (reasoning_effort) are top-level request fields.
        thinking?.forEach { (key, value) -> put(key, value.toString()) }
        // The tools key is left out entirely when the list is null or empty.
        if (!tools.isNullOrEmpty()) {
            put("tools", buildJsonArray {
                tools.forEach { tool ->
                    add(buildJsonObject {
                        put("type", "function")
                        put("function", buildJsonObject {
                            put("name", tool.name)
                            put("description", tool.description)
                            put("parameters", buildJsonObject {
                                put("type", tool.parameters.type)
                                put("properties", buildJsonObject {
                                    tool.parameters.properties.forEach { (name, property) ->
                                        put(name, buildJsonObject {
                                            put("type", property.type)
                                            put("description", property.description)
                                            // An enum is written only when it is non-null, and an
                                            // empty list gives an empty array.
                                            property.enum?.let { values ->
                                                put("enum", buildJsonArray {
                                                    values.forEach { add(kotlinx.serialization.json.JsonPrimitive(it)) }
                                                })
                                            }
                                        })
                                    }
                                })
                                // required is always present, as an empty array when no parameter
                                // is required.
                                put("required", buildJsonArray {
                                    tool.parameters.required.forEach {
                                        add(kotlinx.serialization.json.JsonPrimitive(it))
                                    }
                                })
                            })
                        })
                    })
                }
            })
        }
    }
}

internal fun convertMessages(messages: List<LlmMessage>, systemPrompt: String): JsonArray {
    return buildJsonArray {
        // A blank or whitespace-only prompt adds no system entry.
        if (systemPrompt.isNotBlank()) {
            add(buildJsonObject {
                put("role", "system")
                put("content", systemPrompt)
            })
        }

        messages.forEach { message ->
            when (message.role) {
                // System-role messages are dropped, so system text reaches the request only
                // through systemPrompt.
                LlmRole.SYSTEM -> Unit
                // Each ToolResult becomes its own tool message, and the message's other blocks are
                // ignored. A message holding two results yields two entries.
                LlmRole.TOOL -> {
                    val toolResults = message.content.filterIsInstance<LlmContentBlock.ToolResult>()
                    toolResults.forEach { result ->
                        add(buildJsonObject {
                            put("role", "tool")
                            put("tool_call_id", result.id)
                            put("content", result.content)
                        })
                    }
                }
                else -> {
                    val contentParts = mutableListOf<JsonObject>()
                    val toolCalls = mutableListOf<JsonObject>()
                    // This flag picks the content format. With any image, content is an array of
                    // typed parts. Without images, it is a single string of the joined text.
                    var hasImages = false
                    message.content.forEach { block ->
                        when (block) {
                            is LlmContentBlock.Text -> contentParts.add(buildJsonObject {
                                put("type", "text")
                                put("text", block.text)
                            })
                            is LlmContentBlock.Image -> {
                                hasImages = true
                                // The image is inlined as a data URL, for example
                                // "data:image/png;base64,..." when mimeType is image/png.
                                val base64 = java.util.Base64.getEncoder().encodeToString(block.data)
                                contentParts.add(buildJsonObject {
                                    put("type", "image_url")
                                    put("image_url", buildJsonObject {
                                        put("url", "data:${block.mimeType};base64,$base64")
                                    })
                                })
                            }
                            is LlmContentBlock.ToolCall -> toolCalls.add(buildJsonObject {
                                put("id", block.id)
                                put("type", "function")
                                put("function", buildJsonObject {
                                    put("name", block.name)
                                    put("arguments", block.arguments)
                                })
                            })
                            is LlmContentBlock.ToolResult -> Unit
                        }
                    }
                    // Text parts are joined with newlines, so parts "a" and "b" give "a\nb". Image
                    // parts are skipped here.
                    val textOnlyContent = contentParts
                        .filter { it["type"]?.jsonPrimitive?.content == "text" }
                        .joinToString("\n") { it["text"]?.jsonPrimitive?.content ?: "" }

                    // An assistant message with tool calls is always emitted, even without text.
                    // Its content is JSON null when the text is blank and there are no images.
                    if (message.role == LlmRole.ASSISTANT && toolCalls.isNotEmpty()) {
                        add(buildJsonObject {
                            put("role", "assistant")
                            put("content", if (hasImages) JsonArray(contentParts) else if (textOnlyContent.isNotBlank()) kotlinx.serialization.json.JsonPrimitive(textOnlyContent) else kotlinx.serialization.json.JsonNull)
                            put("tool_calls", JsonArray(toolCalls))
                        })
                    } else if (contentParts.isNotEmpty()) {
                        add(buildJsonObject {
                            put("role", message.role.wireName)
                            // Without images the joined string is sent as is, even when it is
                            // blank.
                            put("content", if (hasImages) JsonArray(contentParts) else kotlinx.serialization.json.JsonPrimitive(textOnlyContent))
                        })
                    }
                }
            }
        }
    }
}

internal fun JsonElement?.stringOrNull(): String? {
    // stringOrNull returns null for a missing element or JSON null (OpenAI sends
    // "finish_reason": null in every delta), and runCatching turns a non-primitive
    // element (object or array) into null instead of throwing.
    return runCatching { this?.jsonPrimitive?.contentOrNull }.getOrNull()
}
