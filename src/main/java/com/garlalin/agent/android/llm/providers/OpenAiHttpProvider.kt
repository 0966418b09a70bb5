/*
 * Provides a chat service that talks straight to an OpenAI-compatible endpoint with a fixed key
 * and base URL. It reuses openAiCompatibleUrl, applyOptionalBearer and streamRequest, so URL
 * joining, the Authorization header and streamed parsing behave as for the proxy provider.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.llm.openai.buildOpenAiChatCompletionRequest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Direct OpenAI HTTP provider. */
class OpenAiHttpProvider(
    private val apiKey: String,
    private val baseUrl: String = "https://api.openai.com",
    private val defaultModel: String = "gpt-4o",
    override val maxContextTokens: Int = 128_000,
    private val callFactory: Call.Factory =
        OkHttpClient
            .Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build(),
    override val id: String = "openai-direct",
    override val displayName: String = "OpenAI (Direct)",
) : LlmService {
    override val supportsStreaming = true
    override val supportsToolCalls = true

    /**
     * Unlike the proxy provider, the request is built eagerly when sendMessage is called, and
     * thinking is passed into the body. No network call happens until the returned flow is
     * collected, and each collection sends the request again.
     */
    override fun sendMessage(
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>?,
        systemPrompt: String,
        model: String?,
        thinking: Map<String, Any>?,
    ): Flow<LlmStreamChunk> {
        val body =
            buildOpenAiChatCompletionRequest(
                messages = messages,
                tools = tools,
                systemPrompt = systemPrompt,
                model = model ?: defaultModel,
                thinking = thinking,
            )

        // A blank apiKey leaves the Authorization header out entirely.
        val request =
            Request
                .Builder()
                .url(openAiCompatibleUrl(baseUrl, "/v1/chat/completions"))
                .post(body.toString().toRequestBody(jsonMediaType))
                .header("Content-Type", "application/json")
                .applyOptionalBearer(apiKey)
                .build()

        // streamRequest returns a cold flow, so errors from a non-2xx reply reach the collector as
        // LlmError, not this call.
        return streamRequest(callFactory, request)
    }

    /**
     * Returns true only for a 2xx reply from /v1/models. A network failure from the blocking
     * execute throws instead of returning false.
     */
    override suspend fun validateConnection(): Boolean {
        val request =
            Request
                .Builder()
                .url(openAiCompatibleUrl(baseUrl, "/v1/models"))
                .get()
                .applyOptionalBearer(apiKey)
                .build()
        return callFactory.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    }
}
