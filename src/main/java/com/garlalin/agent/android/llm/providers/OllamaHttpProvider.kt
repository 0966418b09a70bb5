/*
 * Builds a streaming chat request for an Ollama server at the configured base URL and hands it to
 * the shared buffered streaming helper together with a fresh NDJSON parser. The request carries
 * the chosen model (falling back to the default), the messages with the system prompt, and the
 * tool definitions when any are given. A separate GET to the tags endpoint serves as a
 * reachability check.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.toOllamaFormat
import kotlinx.coroutines.flow.Flow
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class OllamaHttpProvider(
    private val baseUrl: String = "http://localhost:11434",
    private val defaultModel: String = "llama3.1",
    override val maxContextTokens: Int = 128_000,
    private val callFactory: Call.Factory = OkHttpClient(),
    override val id: String = "ollama-direct",
    override val displayName: String = "Ollama (Local)"
) : LlmService {
    override val supportsStreaming: Boolean = true
    override val supportsToolCalls: Boolean = true

    override fun sendMessage(
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>?,
        systemPrompt: String,
        model: String?,
        thinking: Map<String, Any>?
    ): Flow<LlmStreamChunk> {
        val requestBody = buildJsonObject {
            put("model", JsonPrimitive(model ?: defaultModel))
            put("stream", JsonPrimitive(true))
            put("messages", buildOllamaMessages(messages, systemPrompt))
            // An empty tool list is treated like null, so the request then has no "tools" key at
            // all.
            tools?.takeIf { it.isNotEmpty() }?.let { definitions ->
                put("tools", buildJsonArray { definitions.forEach { add(it.toOllamaFormat().toJsonElement()) } })
            }
        }
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/api/chat")
            .post(requestBody.toString().toRequestBody(providerMediaType))
            .header("Content-Type", "application/json")
            .build()
        // A new parser per call keeps its line buffer and tool-id counter from leaking between
        // requests.
        return bufferedStreamRequest(callFactory, request, OllamaNdjsonParser())
    }

    override suspend fun validateConnection(): Boolean {
        val request = Request.Builder().url(baseUrl.trimEnd('/') + "/api/tags").get().build()
        // The response is closed by use, and only a 2xx status gives true; an I/O failure from
        // execute throws instead of returning false.
        return callFactory.newCall(request).execute().use { it.isSuccessful }
    }
}
