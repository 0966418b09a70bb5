/*
 * Sends a conversation to the Anthropic Messages endpoint as a streaming request, and checks that
 * the endpoint can be reached. sendMessage builds the JSON body and wraps it in an OkHttp POST
 * whose auth headers come from applyAnthropicAuth. It hands that request to bufferedStreamRequest
 * along with a new AnthropicSseParser, which turns the event-stream text into LlmStreamChunk
 * values. validateConnection instead sends a minimal one-token request synchronously and judges
 * the result from the status code alone.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.toAnthropicFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class AnthropicHttpProvider(
    private val apiKey: String,
    private val baseUrl: String = "https://api.anthropic.com",
    private val defaultModel: String = "claude-sonnet-4-5-20250929",
    override val maxContextTokens: Int = 200000,
    private val callFactory: Call.Factory = OkHttpClient(),
    override val id: String = "anthropic-direct",
    override val displayName: String = "Anthropic (Direct)",
) : LlmService {
    override val supportsStreaming: Boolean = true
    override val supportsToolCalls: Boolean = true

    override fun sendMessage(
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>?,
        systemPrompt: String,
        model: String?,
        thinking: Map<String, Any>?,
    ): Flow<LlmStreamChunk> {
        val requestBody =
            buildJsonObject {
                put("model", model ?: defaultModel)
                // The thinking budget counts within max_tokens, which must exceed it.
                put("max_tokens", 8192 + ((thinking?.get("budget_tokens") as? Int) ?: 0))
                put("stream", true)
                // The whole thinking map is passed through unchanged as a JSON element, so its
                // keys go to the endpoint exactly as the caller supplied them.
                thinking?.let { put("thinking", it.toJsonElement()) }
                // A blank prompt leaves out the system field entirely instead of sending an empty
                // string.
                if (systemPrompt.isNotBlank()) {
                    put("system", systemPrompt)
                }
                put("messages", buildAnthropicMessages(messages))
                // A null or empty tool list leaves out the tools key altogether.
                if (!tools.isNullOrEmpty()) {
                    put(
                        "tools",
                        buildJsonArray {
                            tools.forEach { tool ->
                                add(tool.toAnthropicFormat().toJsonElement())
                            }
                        },
                    )
                }
            }

        val request =
            Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/messages")
                .post(requestBody.toString().toRequestBody(providerMediaType))
                .header("Content-Type", "application/json")
                .applyAnthropicAuth(baseUrl, apiKey)
                .build()

        // A new parser is made for every call because it keeps per-stream buffer and token state;
        // sharing one across calls would mix lines and counts.
        return bufferedStreamRequest(
            callFactory = callFactory,
            request = request,
            parser = AnthropicSseParser(),
        )
    }

    override suspend fun validateConnection(): Boolean {
        // The cheapest possible request: the default model, one output token and a single empty
        // text message.
        val requestBody =
            buildJsonObject {
                put("model", defaultModel)
                put("max_tokens", 1)
                put("messages", buildJsonArray {
                    add(
                        buildJsonObject {
                            put("role", "user")
                            put("content", buildJsonArray {
                                add(
                                    buildJsonObject {
                                        put("type", "text")
                                        put("text", "")
                                    },
                                )
                            })
                        },
                    )
                })
            }

        val request =
            Request.Builder()
                .url("${baseUrl.trimEnd('/')}/v1/messages")
                .post(requestBody.toString().toRequestBody(providerMediaType))
                .header("Content-Type", "application/json")
                .applyAnthropicAuth(baseUrl, apiKey)
                .build()

        // A 400 also counts as connected, because the endpoint answered even if it rejected the
        // empty message; other error codes return false, and network failures from execute surface
        // as exceptions, with use closing the response.
        callFactory.newCall(request).execute().use { response ->
            return response.isSuccessful || response.code == 400
        }
    }
}
