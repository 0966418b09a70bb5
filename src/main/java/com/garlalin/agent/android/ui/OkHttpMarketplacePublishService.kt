/*
 * Lists the caller's own marketplace skills and tools and publishes new ones over an HTTP JSON
 * API. Each public method builds an OkHttp request against baseUrl (trailing slashes trimmed) with
 * a bearer token and runs it synchronously through the injected Call.Factory. The whole exchange
 * is wrapped in runCatching, so network, HTTP and JSON errors come back as a failed Result rather
 * than a thrown exception. A non-2xx reply becomes an IllegalStateException whose message comes
 * from parseMarketplaceError. Both publish methods differ only in the payload they build;
 * executePublishRequest sends it and turns the reply into a one-line status sentence.
 */
package com.garlalin.agent.android.ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Any Call.Factory can be supplied; without one, each instance creates its own OkHttpClient.
 */
class OkHttpMarketplacePublishService(
    private val callFactory: Call.Factory = OkHttpClient(),
) : MarketplacePublishService {
    private val json = Json { ignoreUnknownKeys = true }
    /**
     * Content type attached to every POST body sent by executePublishRequest.
     */
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()

    /**
     * type selects which arrays are read: "all" reads both, "skill" or "tool" reads one, and any
     * other value yields an empty list even when the request succeeds. isInstalled is true when
     * the item's name appears exactly in installedNames.
     */
    override suspend fun fetchOwnItems(
        baseUrl: String,
        authToken: String,
        type: String,
        installedNames: Set<String>,
    ): Result<List<MarketplaceUiItem>> = runCatching {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/community/my")
            .header("Authorization", "Bearer $authToken")
            .get()
            .build()

        // use closes the response after the body is read once as a string. A missing body becomes
        // "", which fails JSON parsing on a 2xx reply and so ends in a failed Result.
        callFactory.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(parseMarketplaceError(bodyText, response.code))
            }

            // A top-level array or primitive makes jsonObject throw, which failing the whole call.
            val root = json.parseToJsonElement(bodyText).jsonObject
            buildList {
                if (type == "all" || type == "skill") {
                    val skills = root["skills"]?.jsonArray.orEmpty()
                    // An element that is not an object throws and fails the whole call, unlike a
                    // missing id or name, which only skips that element.
                    skills.forEach { element ->
                        val obj = element.jsonObject
                        // return@forEach skips just this entry when id or name is absent or JSON
                        // null.
                        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        // featured accepts a boolean true (content "true") or the number 1.
                        // downloads falls back to 0 when it is not an Int, for example 3.5 or a
                        // value above Int.MAX_VALUE. category and author default to "general" and
                        // "You".
                        add(
                            MarketplaceUiItem(
                                id = id,
                                name = name,
                                itemType = "skill",
                                description = obj["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                                rating = obj["rating_avg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                                downloads = obj["downloads"]?.jsonPrimitive?.intOrNull ?: 0,
                                featured = obj["featured"]?.jsonPrimitive?.contentOrNull == "true"
                                    || obj["featured"]?.jsonPrimitive?.intOrNull == 1,
                                isInstalled = installedNames.contains(name),
                                category = obj["category"]?.jsonPrimitive?.contentOrNull ?: "general",
                                author = obj["author"]?.jsonPrimitive?.contentOrNull ?: "You",
                                status = obj["status"]?.jsonPrimitive?.contentOrNull,
                                isOwnItem = true,
                            ),
                        )
                    }
                }
                // Same mapping as skills, plus the tool's mode, which stays null when absent.
                if (type == "all" || type == "tool") {
                    val tools = root["tools"]?.jsonArray.orEmpty()
                    tools.forEach { element ->
                        val obj = element.jsonObject
                        val id = obj["id"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: return@forEach
                        add(
                            MarketplaceUiItem(
                                id = id,
                                name = name,
                                itemType = "tool",
                                description = obj["description"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                                rating = obj["rating_avg"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                                downloads = obj["downloads"]?.jsonPrimitive?.intOrNull ?: 0,
                                featured = obj["featured"]?.jsonPrimitive?.contentOrNull == "true"
                                    || obj["featured"]?.jsonPrimitive?.intOrNull == 1,
                                mode = obj["mode"]?.jsonPrimitive?.contentOrNull,
                                isInstalled = installedNames.contains(name),
                                category = obj["category"]?.jsonPrimitive?.contentOrNull ?: "general",
                                author = obj["author"]?.jsonPrimitive?.contentOrNull ?: "You",
                                status = obj["status"]?.jsonPrimitive?.contentOrNull,
                                isOwnItem = true,
                            ),
                        )
                    }
                }
            }
        }
    }

    /**
     * Triggers are trimmed and blanks dropped, so [" a ", "", "b"] is sent as ["a","b"]. Other
     * fields are sent exactly as given.
     */
    override suspend fun publishSkill(
        baseUrl: String,
        authToken: String,
        request: MarketplaceSkillPublishRequest,
    ): Result<String> = executePublishRequest(
        baseUrl = baseUrl,
        authToken = authToken,
        endpoint = "skills",
        payload = buildJsonObject {
            put("name", JsonPrimitive(request.name))
            put("description", JsonPrimitive(request.description))
            put("instructions", JsonPrimitive(request.instructions))
            put("icon", JsonPrimitive(request.icon))
            put("category", JsonPrimitive(request.category))
            put("triggers", buildJsonArray {
                request.triggers
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }
                    .forEach { add(JsonPrimitive(it)) }
            })
        },
        successLabel = request.name,
    )

    override suspend fun publishTool(
        baseUrl: String,
        authToken: String,
        request: MarketplaceToolPublishRequest,
    ): Result<String> = executePublishRequest(
        baseUrl = baseUrl,
        authToken = authToken,
        endpoint = "tools",
        payload = buildJsonObject {
            put("name", JsonPrimitive(request.name))
            put("description", JsonPrimitive(request.description))
            put("script", JsonPrimitive(request.script))
            put("icon", JsonPrimitive(request.icon))
            put("category", JsonPrimitive(request.category))
            put("mode", JsonPrimitive(request.mode))
            // proactive_interval is left out of the payload entirely when null, rather than sent
            // as JSON null.
            request.proactiveInterval?.let { put("proactive_interval", JsonPrimitive(it)) }
            // Parameter and secret lists are copied in order, with no trimming or filtering.
            put("parameter_names", buildJsonArray {
                request.parameterNames.forEach { add(JsonPrimitive(it)) }
            })
            put("parameter_descriptions", buildJsonArray {
                request.parameterDescriptions.forEach { add(JsonPrimitive(it)) }
            })
            put("required_parameters", buildJsonArray {
                request.requiredParameters.forEach { add(JsonPrimitive(it)) }
            })
            put("required_secrets", buildJsonArray {
                request.requiredSecrets.forEach { add(JsonPrimitive(it)) }
            })
        },
        successLabel = request.name,
    )

    /**
     * POSTs the payload to /v1/community/{endpoint}. On success it returns a sentence built from
     * the trimmed label and the reply's status and updated fields.
     */
    private fun executePublishRequest(
        baseUrl: String,
        authToken: String,
        endpoint: String,
        payload: JsonObject,
        successLabel: String,
    ): Result<String> = runCatching {
        val request = Request.Builder()
            .url(baseUrl.trimEnd('/') + "/v1/community/$endpoint")
            .header("Authorization", "Bearer $authToken")
            .post(payload.toString().toRequestBody(jsonMediaType))
            .build()

        callFactory.newCall(request).execute().use { response ->
            val bodyText = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                throw IllegalStateException(parseMarketplaceError(bodyText, response.code))
            }

            val root = json.parseToJsonElement(bodyText).jsonObject
            // Example: the reply {"status":"approved","updated":true} with label " Foo " gives
            // "Foo updated for approved review."; an empty object {} gives "Foo published for
            // pending review."
            val status = root["status"]?.jsonPrimitive?.contentOrNull ?: "pending"
            // updated counts only when the value is boolean true or the string "true"; 1 or "yes"
            // read as a new publish.
            val updated = root["updated"]?.jsonPrimitive?.contentOrNull == "true"
            val verb = if (updated) "updated" else "published"
            "${successLabel.trim()} $verb for $status review."
        }
    }

    /**
     * Prefers "message", then "error". If the body is not a JSON object, is empty, or has neither
     * field, the result is "Marketplace request failed (HTTP 503)" for code 503. If "message" is
     * an object or array, jsonPrimitive throws, and the fallback is used even when "error" is
     * present.
     */
    private fun parseMarketplaceError(rawBody: String, code: Int): String {
        return runCatching {
            val root = json.parseToJsonElement(rawBody).jsonObject
            root["message"]?.jsonPrimitive?.contentOrNull
                ?: root["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: "Marketplace request failed (HTTP $code)"
    }
}
