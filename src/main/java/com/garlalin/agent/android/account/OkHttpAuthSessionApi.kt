/*
 * Implements the account and subscription client over HTTP. Each public method picks a path, an
 * HTTP method, an optional bearer token and an optional JSON body, passes them to the private
 * request helper, and converts the returned JSON object with a payload converter. request switches
 * to the IO dispatcher, reads the base URL from the provider on every call, runs the call
 * synchronously, and turns unsuccessful responses into AuthApiException. The only state is the
 * injected provider and call factory, so calls need no particular order.
 */
package com.garlalin.agent.android.account

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The base URL is read through the provider on every request, so changing it takes effect without
 * rebuilding this object. Supplying callFactory replaces the default OkHttpClient created per
 * instance.
 */
class OkHttpAuthSessionApi(
    private val baseUrlProvider: () -> String,
    private val callFactory: Call.Factory = OkHttpClient(),
) : AuthSessionApi {
    override suspend fun login(email: String, password: String): AuthResponsePayload =
        request(
            path = "/v1/auth/login",
            method = "POST",
            body = buildJsonObject {
                put("email", JsonPrimitive(email))
                put("password", JsonPrimitive(password))
            },
        ).toAuthResponse()

    /**
     * The body has the same shape as login's, and only the path differs.
     */
    override suspend fun register(email: String, password: String): AuthResponsePayload =
        request(
            path = "/v1/auth/register",
            method = "POST",
            body = buildJsonObject {
                put("email", JsonPrimitive(email))
                put("password", JsonPrimitive(password))
            },
        ).toAuthResponse()

    override suspend fun loginWithGoogleCode(code: String, redirectUri: String): AuthResponsePayload =
        request(
            path = "/v1/auth/google/exchange",
            method = "POST",
            body = buildJsonObject {
                put("code", JsonPrimitive(code))
                put("redirectUri", JsonPrimitive(redirectUri))
            },
        ).toAuthResponse()

    override suspend fun loginWithGoogleIdToken(idToken: String): AuthResponsePayload =
        request(
            path = "/v1/auth/google",
            method = "POST",
            body = buildJsonObject {
                put("idToken", JsonPrimitive(idToken))
            },
        ).toAuthResponse()

    /**
     * Builds a URL without any network call, so there is no token, no dispatcher switch and no
     * error mapping. It uses openAiCompatiblePath instead of baseUrl.
     */
    override fun buildGoogleWebOAuthUrl(state: String): String =
        openAiCompatiblePath(baseUrlProvider(), "/v1/auth/google/web?state=$state")

    override suspend fun pollPendingAuth(state: String): PendingAuthPayload =
        request(
            path = "/v1/auth/poll?state=$state",
            method = "GET",
        ).toPendingAuthPayload()

    /**
     * A successful response without a usable token field is still an error: if stringOrNull yields
     * null, the elvis throws AuthApiException with only a message and no HTTP code.
     */
    override suspend fun refreshToken(token: String): String =
        request(
            path = "/v1/auth/refresh",
            method = "POST",
            token = token,
        ).let { payload ->
            payload["token"]?.stringOrNull()
        } ?: throw AuthApiException("Refresh response did not include token.")

    override suspend fun getCurrentUser(token: String): CurrentUserPayload =
        request(
            path = "/v1/auth/me",
            method = "GET",
            token = token,
        ).toCurrentUserPayload()

    override suspend fun checkSubscription(token: String): SubscriptionPayload =
        request(
            path = "/v1/subscription/status",
            method = "GET",
            token = token,
        ).toSubscriptionPayload()

    override suspend fun startTrial(token: String): SubscriptionPayload =
        request(
            path = "/v1/subscription/start-trial",
            method = "POST",
            token = token,
        ).toSubscriptionPayload()

    override suspend fun fetchUsage(token: String): SubscriptionUsagePayload =
        request(
            path = "/v1/subscription/usage",
            method = "GET",
            token = token,
        ).toUsagePayload()

    /**
     * Follows the same pattern as refreshToken: a 2xx response with no url value throws.
     */
    override suspend fun fetchCheckoutUrl(token: String): String =
        request(
            path = "/v1/subscription/checkout",
            method = "POST",
            token = token,
        ).let { payload ->
            payload["url"]?.stringOrNull()
        } ?: throw AuthApiException("Checkout response did not include URL.")

    override suspend fun registerGooglePurchase(
        token: String,
        receipt: GooglePurchaseReceipt,
    ): SubscriptionPayload =
        request(
            path = "/v1/subscription/google-purchase",
            method = "POST",
            token = token,
            body = buildJsonObject {
                put("product_id", JsonPrimitive(receipt.productId))
                put("plan", JsonPrimitive(receipt.plan))
                put("purchase_token", JsonPrimitive(receipt.purchaseToken))
                // Optional receipt fields are sent as explicit JSON null rather than omitted, so a
                // receipt with orderId null still produces "order_id": null.
                put("order_id", receipt.orderId?.let { JsonPrimitive(it) } ?: JsonNull)
                put("purchase_time_millis", receipt.purchaseTimeMillis?.let { JsonPrimitive(it) } ?: JsonNull)
                put("acknowledged", JsonPrimitive(receipt.acknowledged))
                put("source", JsonPrimitive("google"))
            },
        ).toSubscriptionPayload()

    /**
     * The parsed response is discarded, so success is simply returning and failure surfaces only
     * as the exception from request.
     */
    override suspend fun deleteAccount(token: String) {
        request(
            path = "/v1/auth/account",
            method = "DELETE",
            token = token,
        )
    }

    private suspend fun request(
        path: String,
        method: String,
        token: String? = null,
        body: JsonObject? = null,
    ): JsonObject = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(baseUrl(path))
            .method(
                method = method,
                // Methods that require a body get an empty one when nothing is sent.
                body = body?.toString()?.toRequestBody(authJsonMediaType) ?: run {
                    if (method == "POST" || method == "PUT" || method == "PATCH") {
                        ByteArray(0).toRequestBody(authJsonMediaType)
                    } else {
                        null
                    }
                },
            )
            .header("Content-Type", "application/json")
            .apply {
                // A null or blank token sends no Authorization header at all, rather than a bare
                // "Bearer ".
                if (!token.isNullOrBlank()) {
                    header("Authorization", "Bearer $token")
                }
            }
            .build()

        // execute blocks the thread, which is why this runs inside withContext(Dispatchers.IO).
        // The use block closes the response even when an exception is thrown.
        callFactory.newCall(request).execute().use { response ->
            val payload = response.body?.string().orEmpty()
            val json = payload.parseJsonObjectOrNull()
            if (!response.isSuccessful) {
                // Message precedence is the server-supplied error from the JSON body, then the
                // HTTP reason phrase, then a fixed fallback. For example, a 401 with a non-JSON
                // body and an empty reason phrase yields "Request failed." with code 401.
                throw AuthApiException(
                    json?.let(::extractErrorMessage) ?: response.message.ifBlank { "Request failed." },
                    response.code,
                )
            }
            // An empty or non-object body on success becomes an empty object, so converters see
            // missing fields rather than a parse failure.
            json ?: JsonObject(emptyMap())
        }
    }

    private fun baseUrl(path: String): String = baseUrlProvider().trimEnd('/') + path
}
