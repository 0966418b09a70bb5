/*
 * Turns a provider's failed HTTP reply into an exception carrying a coarse error code and the
 * status. classify maps the classifier's failover reason to an LlmErrorCode, then pulls a readable
 * detail out of the body for the message.
 */
package com.garlalin.agent.android.core.llm

import com.garlalin.agent.android.llm.ErrorClassifier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

/**
 * classify yields every code except STREAMING_ERROR.
 */
enum class LlmErrorCode {
    API_ERROR,
    STREAMING_ERROR,
    RATE_LIMIT,
    AUTH,
    CONTEXT_OVERFLOW,
    SERVER,
}

class LlmError(
    message: String,
    val code: LlmErrorCode,
    val statusCode: Int? = null,
) : Exception(message) {
    companion object {
        /**
         * Builds the error for a non-2xx reply. The message is the provider's own error.message
         * when the body is JSON, else the start of the body.
         */
        fun classify(statusCode: Int, body: String): LlmError {
            // Server errors and overload both become SERVER; any other reason becomes API_ERROR.
            val code = when (ErrorClassifier.classifyMessage(body, statusCode)) {
                ErrorClassifier.FailoverReason.RATE_LIMITED -> LlmErrorCode.RATE_LIMIT
                ErrorClassifier.FailoverReason.AUTH_FAILURE -> LlmErrorCode.AUTH
                ErrorClassifier.FailoverReason.CONTEXT_OVERFLOW -> LlmErrorCode.CONTEXT_OVERFLOW
                ErrorClassifier.FailoverReason.SERVER_ERROR,
                ErrorClassifier.FailoverReason.OVERLOADED -> LlmErrorCode.SERVER
                else -> LlmErrorCode.API_ERROR
            }
            // Takes error.message when error is an object, or error itself when it is a primitive,
            // e.g. {"error":"bad key"} gives bad key; a non-JSON body, a missing error key or an
            // array throws here and falls back to the first 300 characters of the body.
            val detail = runCatching {
                val error = Json.parseToJsonElement(body).jsonObject["error"]
                ((error as? JsonObject)?.get("message") ?: error) as JsonPrimitive
            }.getOrNull()?.content ?: body.take(300)
            return LlmError("HTTP $statusCode: $detail", code, statusCode)
        }
    }
}
