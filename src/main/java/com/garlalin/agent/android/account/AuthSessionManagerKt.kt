/*
 * Converts loosely typed auth JSON into payload classes: a missing required field throws
 * AuthApiException, and a missing optional field becomes null or a default. Payloads then map to
 * state snapshots. The file also picks error messages, joins API paths and checks a JWT's expiry.
 * JvmName keeps the Java class name AuthSessionManagerKt instead of the name derived from the
 * file.
 */
@file:JvmName("AuthSessionManagerKt")

package com.garlalin.agent.android.account

import com.garlalin.agent.android.state.SubscriptionSnapshot
import com.garlalin.agent.android.state.SubscriptionStatus
import com.garlalin.agent.android.state.SubscriptionUsageSnapshot
import com.garlalin.agent.android.state.UsagePeriodSnapshot

import java.util.Base64

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

import okhttp3.MediaType.Companion.toMediaType

/**
 * Used by both string-parsing steps in this file.
 */
private val authJson = Json { ignoreUnknownKeys = true }

internal val authJsonMediaType = "application/json; charset=utf-8".toMediaType()

/**
 * A token that is absent, JSON null or not a primitive throws, as does a user that is not an
 * object. Within user, id and email fall back to an empty string.
 */
internal fun JsonObject.toAuthResponse(): AuthResponsePayload {
    val token = this["token"]?.stringOrNull() ?: throw AuthApiException("Auth response did not include token.")
    val userJson = this["user"]?.jsonObjectOrNull() ?: throw AuthApiException("Auth response did not include user.")
    return AuthResponsePayload(
        token = token,
        user = AuthUserPayload(
            id = userJson["id"]?.stringOrNull().orEmpty(),
            email = userJson["email"]?.stringOrNull().orEmpty(),
            displayName = userJson["displayName"]?.stringOrNull(),
            subscription = userJson["subscription"]?.jsonObjectOrNull()?.toSubscriptionPayload(),
        ),
    )
}

/**
 * Only status has a default; the other fields stay null when absent.
 */
internal fun JsonObject.toSubscriptionPayload(): SubscriptionPayload {
    return SubscriptionPayload(
        status = this["status"]?.stringOrNull() ?: SubscriptionStatus.NONE.wireName,
        plan = this["plan"]?.stringOrNull(),
        tier = this["tier"]?.stringOrNull(),
        trialEndsAt = this["trialEndsAt"]?.stringOrNull(),
        currentPeriodEnd = this["currentPeriodEnd"]?.stringOrNull(),
    )
}

/**
 * A missing or non-object usage yields null for all three periods, while plan is still read from
 * the top level.
 */
internal fun JsonObject.toUsagePayload(): SubscriptionUsagePayload {
    val usage = this["usage"]?.jsonObjectOrNull() ?: JsonObject(emptyMap())
    return SubscriptionUsagePayload(
        plan = this["plan"]?.stringOrNull(),
        daily = usage["daily"]?.jsonObjectOrNull()?.toUsagePeriod(),
        weekly = usage["weekly"]?.jsonObjectOrNull()?.toUsagePeriod(),
        monthly = usage["monthly"]?.jsonObjectOrNull()?.toUsagePeriod(),
    )
}

internal fun JsonObject.toPendingAuthPayload(): PendingAuthPayload {
    return PendingAuthPayload(
        status = this["status"]?.stringOrNull() ?: "pending",
        token = this["token"]?.stringOrNull(),
        email = this["email"]?.stringOrNull(),
    )
}

/**
 * Unlike toAuthResponse, subscription is read beside user at the top level, not inside it.
 */
internal fun JsonObject.toCurrentUserPayload(): CurrentUserPayload {
    val userJson = this["user"]?.jsonObjectOrNull()
        ?: throw AuthApiException("Current user response did not include user.")
    return CurrentUserPayload(
        id = userJson["id"]?.stringOrNull().orEmpty(),
        email = userJson["email"]?.stringOrNull().orEmpty(),
        displayName = userJson["displayName"]?.stringOrNull(),
        authProvider = userJson["authProvider"]?.stringOrNull(),
        subscription = this["subscription"]?.jsonObjectOrNull()?.toSubscriptionPayload(),
    )
}

/**
 * A value that is absent or not an integer, such as 3.5, counts as 0.
 */
private fun JsonObject.toUsagePeriod(): UsagePeriodSnapshot {
    return UsagePeriodSnapshot(
        used = this["used"]?.intOrNull() ?: 0,
        max = this["max"]?.intOrNull() ?: 0,
        resetsAt = this["resetsAt"]?.stringOrNull(),
    )
}

internal fun SubscriptionPayload.toSnapshot(): SubscriptionSnapshot {
    return SubscriptionSnapshot(
        status = SubscriptionStatus.fromWireName(status),
        plan = plan,
        tier = tier,
        trialEndsAt = trialEndsAt,
        currentPeriodEnd = currentPeriodEnd,
    )
}

internal fun SubscriptionUsagePayload.toSnapshot(): SubscriptionUsageSnapshot {
    return SubscriptionUsageSnapshot(
        plan = plan,
        daily = daily,
        weekly = weekly,
        monthly = monthly,
    )
}

/**
 * Tries message first, then error, then a fixed fallback.
 */
internal fun extractErrorMessage(payload: JsonObject): String {
    return payload["message"]?.stringOrNull()
        ?: payload["error"]?.stringOrNull()
        ?: "Request failed."
}

/**
 * Blank text, malformed JSON and non-object JSON such as an array all give null, with no
 * exception.
 */
internal fun String.parseJsonObjectOrNull(): JsonObject? {
    if (isBlank()) return null
    return runCatching { authJson.parseToJsonElement(this).jsonObject }.getOrNull()
}

private fun JsonElement?.jsonObjectOrNull(): JsonObject? {
    return runCatching { this?.jsonObject }.getOrNull()
}

// Avoids a doubled "/v1" when the base URL already ends with it.
internal fun openAiCompatiblePath(baseUrl: String, path: String): String {
    // For example, base "x/v1/" becomes "x/v1", and path "/v1/models" then gives "x/v1/models". A
    // path of exactly "/v1" is not stripped.
    val normalizedBase = baseUrl.trimEnd('/')
    return if (normalizedBase.endsWith("/v1") && path.startsWith("/v1/")) {
        normalizedBase + path.removePrefix("/v1")
    } else {
        normalizedBase + path
    }
}

/**
 * Numbers come back as their text, so 42 gives "42"; JSON null, objects and arrays give null.
 */
internal fun JsonElement?.stringOrNull(): String? {
    return runCatching { (this as? JsonPrimitive)?.contentOrNull }.getOrNull()
}

private fun JsonElement?.intOrNull(): Int? {
    return runCatching { (this as? JsonPrimitive)?.content?.toIntOrNull() }.getOrNull()
}

// True when the JWT's "exp" claim lies less than thresholdDays in the future.
fun shouldRefresh(token: String, thresholdDays: Long = 7): Boolean {
    // Fewer than two dot-separated parts means no refresh.
    val segments = token.split(".")
    if (segments.size < 2) return false
    return runCatching {
        val payload = authJson.parseToJsonElement(
            Base64.getUrlDecoder().decode(segments[1]).decodeToString(),
        ).jsonObject
        // An exp that is missing or not a whole number returns false from the whole function;
        // decode or parse failures also give false.
        val exp = payload["exp"]?.let { expJson ->
            (expJson as? JsonPrimitive)?.content?.toLongOrNull() ?: return false
        } ?: return false
        val expiresAt = exp * 1000L
        // With 7 days, the threshold is 604,800,000 ms. exp is in seconds, so 1,700,000,000
        // becomes 1,700,000,000,000 ms. An already expired token gives a negative difference and
        // so returns true.
        val thresholdMs = thresholdDays * 24L * 60L * 60L * 1000L
        expiresAt - System.currentTimeMillis() < thresholdMs
    }.getOrDefault(false)
}
