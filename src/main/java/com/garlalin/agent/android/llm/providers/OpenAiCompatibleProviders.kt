/*
 * Sends chat turns to OpenAI-style chat-completions endpoints over OkHttp and turns the streamed
 * server-sent-event reply into LlmStreamChunk values. The proxy provider builds its request inside
 * a flow, so its token and base URL are fetched and checked only when the flow is collected.
 * streamRequest then runs the blocking call, reads the body in UTF-8-safe pieces and feeds them to
 * OpenAiSseParser. openAiCompatibleUrl and applyOptionalBearer shape the URL and Authorization
 * header for each provider, and isJwtValid rejects a token whose exp falls within a minute.
 */
package com.garlalin.agent.android.llm.providers

import com.garlalin.agent.android.core.config.LlmProviderType
import com.garlalin.agent.android.core.config.providerDefaults
import com.garlalin.agent.android.core.llm.LlmError
import com.garlalin.agent.android.core.llm.LlmErrorCode
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.llm.openai.OpenAiSseParser
import com.garlalin.agent.android.llm.openai.buildOpenAiChatCompletionRequest
import java.util.Base64
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer

/**
 * The hosted proxy (the default provider): the OpenAI chat format sent to
 * {server base}/v1/chat/completions with the signed-in user's token as Bearer. The token and the
 * base URL are read on every request, so a new sign-in or region applies to the next turn.
 */
class SpectrionProxyProvider(
    private val tokenProvider: () -> String?,
    private val baseUrlProvider: () -> String,
    override val maxContextTokens: Int = DEFAULT_MAX_CONTEXT_TOKENS,
    private val callFactory: Call.Factory,
    private val defaultModel: String = providerDefaults.getValue(LlmProviderType.PROXY).defaultModel,
    override val id: String = "proxy",
    override val displayName: String = providerDefaults.getValue(LlmProviderType.PROXY).displayName,
) : LlmService {
    override val supportsStreaming = true
    override val supportsToolCalls = true

    /**
     * Nothing runs until the flow is collected. At that point a failed token check throws LlmError
     * with code AUTH to the collector before any network call, and each collection sends a fresh
     * request.
     */
    override fun sendMessage(
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>?,
        systemPrompt: String,
        model: String?,
        thinking: Map<String, Any>?,
    ): Flow<LlmStreamChunk> =
        flow {
            val body =
                buildOpenAiChatCompletionRequest(
                    messages = messages,
                    tools = tools,
                    systemPrompt = systemPrompt,
                    model = model ?: defaultModel,
                )
            val request =
                Request
                    .Builder()
                    .url(openAiCompatibleUrl(baseUrlProvider(), "/v1/chat/completions"))
                    .post(body.toString().toRequestBody(jsonMediaType))
                    .header("Content-Type", "application/json")
                    .applyOptionalBearer(requireToken())
                    .build()
            emitAll(streamRequest(callFactory, request))
        }

    /** The token must be valid and the proxy must list its models for it. */
    override suspend fun validateConnection(): Boolean {
        // requireToken runs first, so a missing or expiring token throws LlmError rather than
        // returning false. Otherwise the result is true only for a 2xx reply, and failures from
        // the blocking execute propagate.
        val request =
            Request
                .Builder()
                .url(openAiCompatibleUrl(baseUrlProvider(), "/v1/models"))
                .get()
                .applyOptionalBearer(requireToken())
                .build()
        return callFactory.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    }

    private fun requireToken(): String {
        // A null from tokenProvider and a whitespace-only token both end up empty here.
        val token = tokenProvider()?.trim().orEmpty()
        if (token.isEmpty()) throw LlmError("Not signed in", LlmErrorCode.AUTH)
        if (!isJwtValid(token)) throw LlmError("Session expired, sign in again", LlmErrorCode.AUTH)
        return token
    }
}

internal val jsonMediaType = "application/json; charset=utf-8".toMediaType()

// Avoids a doubled "/v1" when the base URL already ends with it.
internal fun openAiCompatibleUrl(
    baseUrl: String,
    path: String,
): String {
    val trimmed = baseUrl.trimEnd('/')
    return if (trimmed.endsWith("/v1") && path.startsWith("/v1/")) {
        "$trimmed${path.removePrefix("/v1")}"
    } else {
        "$trimmed$path"
    }
}

internal fun streamRequest(
    callFactory: Call.Factory,
    request: Request,
): Flow<LlmStreamChunk> =
    flow {
        // Each collection executes a new blocking call, and use closes the response whether the
        // loop ends, the parser throws or the collector cancels.
        callFactory.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                // The whole error body is read so LlmError.classify can derive the error from both
                // the status code and the text.
                val body = response.body?.string().orEmpty()
                throw LlmError.classify(response.code, body)
            }
            val responseBody =
                response.body ?: throw LlmError("No response body", LlmErrorCode.STREAMING_ERROR)
            val parser = OpenAiSseParser()
            val source = responseBody.source()
            val buffer = Buffer()
            while (true) {
                // Checked before each read, so a cancelled collector stops the stream between
                // chunks.
                currentCoroutineContext().ensureActive()
                val read = source.read(buffer, 8_192)
                if (read == -1L) break
                // Only whole UTF-8 characters are taken; a character split by the read boundary
                // stays in the buffer until the next read completes it.
                val complete = buffer.completeUtf8Length()
                // This happens when the buffer holds only the first bytes of one multi-byte
                // character, for example 2 of a 3-byte one.
                if (complete == 0L) continue
                val text = buffer.readUtf8(complete)
                parser.ingest(text).forEach { emit(it) }
            }
            // Bytes left after end of stream are an incomplete trailing character, and they are
            // decoded as they are rather than dropped.
            if (buffer.size > 0L) parser.ingest(buffer.readUtf8()).forEach { emit(it) }
            parser.finish().forEach { emit(it) }
        }
    }

/**
 * Example: " sk-1 " becomes "Bearer sk-1", "Bearer sk-1" is kept as is, and a blank key adds no
 * Authorization header at all.
 */
internal fun Request.Builder.applyOptionalBearer(apiKey: String): Request.Builder {
    val normalizedApiKey = apiKey.trim()
    if (normalizedApiKey.isEmpty()) return this
    val authHeader =
        if (normalizedApiKey.startsWith("Bearer ")) normalizedApiKey else "Bearer $normalizedApiKey"
    return header("Authorization", authHeader)
}

private fun isJwtValid(
    token: String,
    bufferSeconds: Long = 60,
): Boolean {
    // Fewer than two dot-separated parts means the token is not a JWT, and it is treated as valid.
    val parts = token.split(".")
    if (parts.size < 2) return true
    // A decode or JSON failure, or a missing or non-numeric exp, also counts as valid, so only a
    // readable exp can reject a token.
    return runCatching {
        val payloadBytes = Base64.getUrlDecoder().decode(parts[1])
        val payloadJson = providerJson.parseToJsonElement(payloadBytes.decodeToString())
        // exp is in seconds. With exp 30 s from now, 30,000 ms is not above the 60,000 ms buffer,
        // so the token is rejected.
        val exp =
            payloadJson.jsonObject["exp"]?.jsonPrimitive?.content?.toLongOrNull() ?: return true
        (exp * 1_000L - System.currentTimeMillis()) > (bufferSeconds * 1_000L)
    }.getOrDefault(true)
}

private fun JsonObjectBuilder.copyJsonObject(source: JsonObject) {
    source.forEach { (key, value) -> put(key, value) }
}

private const val DEFAULT_MAX_CONTEXT_TOKENS = 128_000
