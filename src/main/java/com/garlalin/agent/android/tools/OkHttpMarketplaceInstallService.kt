/*
 * Installs marketplace skills, scripted tools and MCP servers by sending an authenticated POST to
 * the marketplace API and turning the returned JSON object into a local definition. Each public
 * install method passes its own type path to executeInstallRequest, which yields a Result holding
 * the raw payload. The method then maps that payload with mapCatching, so network failures, HTTP
 * errors and missing required fields all come back as failed Results rather than thrown
 * exceptions. parseMarketplaceError turns a non-success response body into the failure message.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.ScriptedToolDefinition
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Any Call.Factory can be injected in place of the default new OkHttpClient, so requests can be
 * served by a substitute.
 */
class OkHttpMarketplaceInstallService(
    private val callFactory: Call.Factory = OkHttpClient(),
) : MarketplaceInstallService {
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Name and instructions are required, and description falls back to an empty string; JSON
     * nulls in triggers are dropped, so ["a", null] yields ["a"].
     */
    override suspend fun installSkill(
        baseUrl: String,
        authToken: String,
        itemId: String,
    ): Result<AndroidSkillDefinition> = executeInstallRequest(baseUrl, authToken, "skills", itemId)
        .mapCatching { payload ->
            AndroidSkillDefinition(
                name = payload["name"]?.jsonPrimitive?.content ?: error("Missing skill name"),
                description = payload["description"]?.jsonPrimitive?.content ?: "",
                instructions = payload["instructions"]?.jsonPrimitive?.content ?: error("Missing skill instructions"),
                triggers = payload["triggers"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
            )
        }

    /**
     * createdAt is stamped locally at install time rather than read from the payload, mode
     * defaults to "standard", and a proactive_interval that is missing or not an integer leaves
     * the interval null.
     */
    override suspend fun installTool(
        baseUrl: String,
        authToken: String,
        itemId: String,
    ): Result<ScriptedToolDefinition> = executeInstallRequest(baseUrl, authToken, "tools", itemId)
        .mapCatching { payload ->
            ScriptedToolDefinition(
                name = payload["name"]?.jsonPrimitive?.content ?: error("Missing tool name"),
                description = payload["description"]?.jsonPrimitive?.content ?: "",
                parameterNames = payload["parameter_names"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                parameterDescriptions = payload["parameter_descriptions"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                requiredParameters = payload["required_parameters"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                requiredSecrets = payload["required_secrets"]?.jsonArray?.mapNotNull { it.jsonPrimitive.contentOrNull } ?: emptyList(),
                script = payload["script"]?.jsonPrimitive?.content ?: error("Missing tool script"),
                createdAt = Instant.now().toString(),
                mode = payload["mode"]?.jsonPrimitive?.contentOrNull ?: "standard",
                proactiveIntervalSeconds = payload["proactive_interval"]?.jsonPrimitive?.intOrNull,
            )
        }

    /**
     * The id falls back to the requested itemId when the response omits it, and credential entries
     * for which parseSecretFieldSchema returns null are skipped.
     */
    override suspend fun installMcp(
        baseUrl: String,
        authToken: String,
        itemId: String,
    ): Result<MarketplaceMcpInstall> = executeInstallRequest(baseUrl, authToken, "mcp", itemId)
        .mapCatching { payload ->
            MarketplaceMcpInstall(
                id = payload["id"]?.jsonPrimitive?.content ?: itemId,
                name = payload["name"]?.jsonPrimitive?.content ?: error("Missing MCP name"),
                description = payload["description"]?.jsonPrimitive?.content ?: "",
                defaultUrl = payload["default_url"]?.jsonPrimitive?.contentOrNull ?: "",
                requiredCredentials = payload["required_credentials"]?.jsonArray
                    ?.mapNotNull { parseSecretFieldSchema(it.jsonObject) }
                    ?: emptyList(),
            )
        }

    /**
     * runCatching wraps URL building, the call and parsing, so an I/O exception, a non-2xx status
     * or a body that is not a JSON object each produce a failed Result.
     */
    private fun executeInstallRequest(
        baseUrl: String,
        authToken: String,
        typePath: String,
        itemId: String,
    ): Result<JsonObject> {
        // Missing required fields raise error() inside mapCatching, not here, and those failures
        // become failed Results there.
        return runCatching {
            // Trimming avoids a double slash, so a base ending in "/" still joins cleanly with
            // "/v1/community/...".
            val baseUrl = baseUrl.trimEnd('/')
            val encodedId = encodeStoreQuery(itemId)
            // The install endpoint takes no payload, but OkHttp requires a body for POST, hence
            // the empty byte array.
            val request = Request.Builder()
                .url("$baseUrl/v1/community/$typePath/$encodedId/install")
                .header("Authorization", "Bearer $authToken")
                .post(ByteArray(0).toRequestBody())
                .build()
            // use closes the response on every path; the body is read only once per path because
            // error() throws before the success read.
            callFactory.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    error(parseMarketplaceError(response.body?.string().orEmpty(), response.code))
                }
                json.parseToJsonElement(response.body?.string().orEmpty()).jsonObject
            }
        }
    }

    /**
     * The "message" field is preferred over "error"; an unparseable or non-object body, such as an
     * HTML 502 page, falls back to "Marketplace request failed (HTTP 502)".
     */
    private fun parseMarketplaceError(body: String, code: Int): String {
        val message = runCatching {
            val root = json.parseToJsonElement(body).jsonObject
            root["message"]?.jsonPrimitive?.contentOrNull
                ?: root["error"]?.jsonPrimitive?.contentOrNull
        }.getOrNull()
        return message ?: "Marketplace request failed (HTTP $code)"
    }
}
