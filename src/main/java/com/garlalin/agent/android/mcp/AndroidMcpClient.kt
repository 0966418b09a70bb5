/*
 * Talks to a remote tool server over HTTP using JSON-RPC 2.0 messages, discovering its tools and
 * invoking them. initialize negotiates a protocol version, sends the initialized notification and
 * lists tools, which it caches for connectedTools; callTool then sends tools/call and renders the
 * result as text. Every message goes through sendRequest or sendNotification, then postWithRetry
 * and post, which attach credentials and the session id. Responses are parsed as plain JSON or as
 * server-sent events. One lock guards the request counter, the session id and the tool cache, so
 * calls from several coroutines share one session.
 */
package com.garlalin.agent.android.mcp

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import java.io.IOException
import java.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.putJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * callTool does not check that initialize has run; the session id header is sent only once some
 * earlier response has carried one.
 */
class AndroidMcpClient(
    val serverName: String,
    val serverUrl: String,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val secretProvider: () -> Map<String, String> = { emptyMap() },
) {
    // Guards nextRequestId, sessionId and connectedToolsBacking; it is held only for short reads
    // and writes of these fields, never across a network call.
    private val lock = Any()
    private var nextRequestId = 0
    private var sessionId: String? = null
    // initialize replaces this as a whole list, so readers of connectedTools see either the old
    // list or the new one. It stays empty until an initialize succeeds.
    private var connectedToolsBacking: List<McpDiscoveredTool> = emptyList()

    val connectedTools: List<McpDiscoveredTool>
        get() = synchronized(lock) { connectedToolsBacking }

    // A McpException is rethrown at once unless it is a server error that looks like a version
    // mismatch, in which case the next version is tried. Any other failure moves on to the next
    // version unless it happened on the last one.
    suspend fun initialize(): List<McpDiscoveredTool> {
        var lastError: Throwable? = null
        // Try each supported protocol version until the server accepts one.
        MCP_PROTOCOL_VERSIONS.forEach { protocolVersion ->
            try {
                sendRequest(
                    method = "initialize",
                    params = buildJsonObject {
                        put("protocolVersion", JsonPrimitive(protocolVersion))
                        putJsonObject("capabilities") {}
                        putJsonObject("clientInfo") {
                            put("name", JsonPrimitive("Spectrion Android"))
                            put("version", JsonPrimitive("0.1.0"))
                        }
                    },
                )
                sendNotification("notifications/initialized")
                // tools/list runs inside the same try, so its failures are handled like a failed
                // initialize and can also move on to the next version.
                val toolsResult = sendRequest("tools/list", buildJsonObject {})
                val tools =
                    toolsResult["tools"]
                        ?.jsonArray
                        ?.mapNotNull { parseTool(it) }
                        .orEmpty()
                synchronized(lock) {
                    connectedToolsBacking = tools
                }
                return tools
            } catch (error: McpException) {
                lastError = error
                val shouldRetry =
                    error is McpException.Server && error.isLikelyVersionMismatch()
                if (!shouldRetry) {
                    throw error
                }
            } catch (error: Throwable) {
                lastError = error
                if (protocolVersion == MCP_PROTOCOL_VERSIONS.last()) {
                    throw error
                }
            }
        }
        // Reached only when every version ended in a retryable mismatch; the fallback message
        // covers an empty version list.
        throw lastError ?: McpException.Connection("Unable to initialize MCP server '$serverName'.")
    }

    suspend fun callTool(
        toolName: String,
        arguments: JsonObject,
    ): McpToolExecutionResult {
        val result = sendRequest(
            method = "tools/call",
            params = buildJsonObject {
                put("name", JsonPrimitive(toolName))
                put("arguments", arguments)
            },
        )
        // toBooleanStrictOrNull accepts only the exact text "true" or "false". A JSON true or the
        // string "true" therefore counts as an error, while "TRUE" or a missing field counts as
        // success.
        val isError = result["isError"]?.jsonPrimitive?.contentOrNull?.toBooleanStrictOrNull() ?: false
        var rendered = renderToolResult(result)
        // Example: a 150000-character rendering keeps its first 100000 characters, followed by a
        // note reading "150000 chars -> 100000 chars".
        if (rendered.length > 100000) {
            rendered =
                rendered.take(100000) +
                    "\n\n[MCP result truncated: ${rendered.length} chars -> " +
                    "100000 chars]"
        }
        return McpToolExecutionResult(
            content = rendered,
            isError = isError,
        )
    }

    private suspend fun sendRequest(
        method: String,
        params: JsonObject,
    ): JsonObject {
        // Ids come from a shared counter starting at 1, so each request over this client's
        // lifetime has a distinct id for the response parsers to match.
        val requestId = nextRequestId()
        val payload = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            put("id", JsonPrimitive(requestId))
            put("method", JsonPrimitive(method))
            put("params", params)
        }
        val response = postWithRetry(payload)
        // The request id is passed so that a stream or batch carrying several messages yields the
        // reply to this particular request.
        val envelope = parseRpcEnvelope(response.body, response.contentType, requestId)
        envelope["error"]?.jsonObject?.let { errorObject ->
            val code = errorObject["code"]?.jsonPrimitive?.contentOrNull?.toIntOrNull() ?: -1
            val message =
                errorObject["message"]?.jsonPrimitive?.contentOrNull
                    ?: "Unknown MCP error"
            throw McpException.Server(code = code, message = message)
        }
        // A blank body parses to an empty envelope, so it yields an empty result rather than an
        // error.
        return envelope["result"]?.jsonObject ?: buildJsonObject {}
    }

    // Notifications carry no id and their response body is ignored. post still records any session
    // id and throws on a non-2xx status.
    private suspend fun sendNotification(
        method: String,
        params: JsonObject = buildJsonObject {},
    ) {
        val payload = buildJsonObject {
            put("jsonrpc", JsonPrimitive("2.0"))
            put("method", JsonPrimitive(method))
            put("params", params)
        }
        postWithRetry(payload)
    }

    // Makes up to four attempts, one more than the delay list. It waits 1, 2 and then 4 seconds
    // between them, 7 seconds at most, and no wait follows the final attempt.
    private suspend fun postWithRetry(body: JsonObject): RawResponse {
        var lastError: Throwable? = null
        repeat(MCP_RETRY_DELAYS_MS.size + 1) { attempt ->
            try {
                return post(body)
            } catch (error: McpException.Server) {
                throw error
            } catch (error: Throwable) {
                lastError = error
                if (attempt < MCP_RETRY_DELAYS_MS.size) {
                    delay(MCP_RETRY_DELAYS_MS[attempt])
                }
            }
        }
        throw lastError ?: McpException.Connection("Unknown MCP transport failure.")
    }

    // OkHttp's execute blocks the thread, so the call runs on the IO dispatcher.
    private suspend fun post(body: JsonObject): RawResponse = withContext(Dispatchers.IO) {
        val requestBuilder =
            Request.Builder()
                .url(resolveEndpoint())
                .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                .header("Content-Type", "application/json")
                .header("Accept", "application/json, text/event-stream")
        val secrets = secretProvider()
        // The first non-null value of api_token, token and api_key is used. If that value is
        // blank, the later keys are not consulted, and basic auth is considered instead.
        val token =
            secrets["api_token"]
                ?: secrets["token"]
                ?: secrets["api_key"]
        // Bearer token wins; otherwise fall back to basic auth when a username is set.
        when {
            !token.isNullOrBlank() ->
                requestBuilder.header("Authorization", "Bearer ${token.trim()}")
            // The username is trimmed but the password is not; a missing password is encoded as
            // the username followed by a bare colon.
            secrets["username"]?.isNotBlank() == true ->
                requestBuilder.header(
                    "Authorization",
                    "Basic " +
                        Base64.getEncoder().encodeToString(
                            "${secrets["username"]!!.trim()}:${secrets["password"].orEmpty()}"
                                .toByteArray(Charsets.UTF_8),
                        ),
                )
        }
        // Echoes the session id from the latest response that carried one, so the server can tie
        // the requests to one session.
        currentSessionId()?.let { requestBuilder.header("Mcp-Session-Id", it) }
        val request = requestBuilder.build()
        try {
            httpClient.newCall(request).execute().use { response ->
                val rawResponse =
                    RawResponse(
                        statusCode = response.code,
                        contentType = response.header("Content-Type").orEmpty(),
                        body = response.body?.string().orEmpty(),
                        sessionId = response.header("Mcp-Session-Id"),
                    )
                // Stored before the status check, so even an error response can set a new session
                // id.
                rawResponse.sessionId?.let(::updateSessionId)
                if (rawResponse.statusCode !in 200..299) {
                    throw parseHttpError(rawResponse)
                }
                rawResponse
            }
        } catch (error: IOException) {
            // I/O failures from the call become Connection errors that name the endpoint, and
            // postWithRetry retries these.
            throw McpException.Connection(
                "Cannot reach MCP server '$serverName' at ${resolveEndpoint()}: " +
                    (error.message ?: "network error"),
            )
        }
    }

    // Prefers a JSON-RPC error object in the body: its code falls back to the HTTP status and its
    // message to "HTTP <status>", and runCatching swallows parse failures. Without such an object,
    // the status becomes the code and the first 300 characters of the body the message; an empty
    // 503 body gives "HTTP 503".
    private fun parseHttpError(response: RawResponse): McpException {
        runCatching {
            // No id is expected here, so the envelope is accepted whatever its id.
            parseRpcEnvelope(response.body, response.contentType, null)["error"]?.jsonObject?.let { errorObject ->
                return McpException.Server(
                    code =
                        errorObject["code"]?.jsonPrimitive?.contentOrNull?.toIntOrNull()
                            ?: response.statusCode,
                    message =
                        errorObject["message"]?.jsonPrimitive?.contentOrNull
                            ?: "HTTP ${response.statusCode}",
                )
            }
        }
        return McpException.Server(
            code = response.statusCode,
            message =
                response.body.take(300).ifBlank { "HTTP ${response.statusCode}" },
        )
    }

    // Tries server-sent events first when the content type or a "\ndata:" line suggests them, then
    // plain JSON, then events once more. The last pass catches a stream whose very first line is
    // "data:" when the content type is not event-stream. If nothing parses, it throws
    // InvalidResponse quoting at most 300 characters of the body.
    private fun parseRpcEnvelope(
        body: String,
        contentType: String,
        expectedId: Int?,
    ): JsonObject {
        if (body.isBlank()) {
            return buildJsonObject {}
        }
        if (contentType.contains("text/event-stream", ignoreCase = true) || body.contains("\ndata:")) {
            parseSseEnvelope(body, expectedId)?.let { return it }
        }
        parseJsonEnvelope(body, expectedId)?.let { return it }
        parseSseEnvelope(body, expectedId)?.let { return it }
        throw McpException.InvalidResponse(
            "Cannot parse MCP response from '$serverName': ${body.take(300)}",
        )
    }

    // A single object is returned only if its id matches. A batch array yields the first object
    // with a matching id, otherwise its last element if that is an object. Parse failures and
    // other JSON shapes give null, so the caller can try event parsing.
    private fun parseJsonEnvelope(
        body: String,
        expectedId: Int?,
    ): JsonObject? {
        val element = runCatching { MCP_JSON.parseToJsonElement(body) }.getOrNull() ?: return null
        return when (element) {
            is JsonObject ->
                element.takeIf {
                    matchesId(it["id"], expectedId) || expectedId == null
                }

            is JsonArray ->
                element
                    .filterIsInstance<JsonObject>()
                    .firstOrNull {
                        matchesId(it["id"], expectedId)
                    }
                    ?: element.lastOrNull() as? JsonObject

            else -> null
        }
    }

    // Lines other than data lines, such as event or id fields, are ignored. A blank line ends an
    // event, and the final flush handles a body with no trailing blank line.
    private fun parseSseEnvelope(
        body: String,
        expectedId: Int?,
    ): JsonObject? {
        val eventData = mutableListOf<String>()
        var last: JsonObject? = null
        // Parses the buffered data lines of one event; a matching id overrides earlier events.
        fun flush() {
            if (eventData.isEmpty()) return
            val payload = eventData.joinToString("\n")
            eventData.clear()
            val parsed = runCatching {
                MCP_JSON.parseToJsonElement(payload).jsonObject
            }.getOrNull() ?: return
            // Example: with id 3 expected, a notification event followed by a reply with id 3
            // returns the reply. If no event matches, the first parsed event is returned; with no
            // expected id, the last parsed event wins.
            if (matchesId(parsed["id"], expectedId) || expectedId == null) {
                last = parsed
            } else if (last == null) {
                last = parsed
            }
        }
        body.lineSequence().forEach { rawLine ->
            when {
                // Leading whitespace after the prefix is stripped, and the data lines of one event
                // are joined with newlines before parsing.
                rawLine.startsWith("data:") -> eventData += rawLine.removePrefix("data:").trimStart()
                rawLine.isBlank() -> flush()
            }
        }
        flush()
        return last
    }

    // Compares ids as text, so both a numeric 3 and the string "3" match 3. A missing or null id
    // never matches when an id is expected.
    private fun matchesId(
        idElement: JsonElement?,
        expectedId: Int?,
    ): Boolean {
        if (expectedId == null) return true
        val id = idElement?.jsonPrimitive?.contentOrNull ?: return false
        return id == expectedId.toString()
    }

    // Text parts contribute their text, images become Markdown image links with a base64 data URI
    // that defaults to image/png, and other part types are kept as raw JSON. Non-object parts,
    // images without data and text parts without text are dropped; an empty rendering becomes
    // "OK".
    private fun renderToolResult(result: JsonObject): String {
        val parts =
            result["content"]
                ?.jsonArray
                .orEmpty()
                .mapNotNull { element ->
                    val part = element as? JsonObject ?: return@mapNotNull null
                    when (part["type"]?.jsonPrimitive?.contentOrNull) {
                        "text" -> part["text"]?.jsonPrimitive?.contentOrNull
                        "image" -> {
                            val data = part["data"]?.jsonPrimitive?.contentOrNull ?: return@mapNotNull null
                            val mimeType =
                                part["mimeType"]?.jsonPrimitive?.contentOrNull ?: "image/png"
                            "![MCP Image](data:$mimeType;base64,$data)"
                        }
                        else -> part.toString()
                    }
                }
        return parts.joinToString("\n").ifBlank { "OK" }
    }

    // Returns null for an entry that is not an object or has no name. The schema is read from
    // inputSchema, else from input_schema. Properties default to type "string", enum stays null
    // when absent, and required keeps only entries with text content.
    private fun parseTool(element: JsonElement): McpDiscoveredTool? {
        val tool = element as? JsonObject ?: return null
        val name = tool["name"]?.jsonPrimitive?.contentOrNull ?: return null
        val description = tool["description"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val schema =
            tool["inputSchema"]?.jsonObject
                ?: tool["input_schema"]?.jsonObject
        val properties =
            schema
                ?.get("properties")
                ?.jsonObject
                ?.mapValues { (_, value) ->
                    val property = value.jsonObject
                    val type = property["type"]?.jsonPrimitive?.contentOrNull ?: "string"
                    val propertyDescription =
                        property["description"]?.jsonPrimitive?.contentOrNull.orEmpty()
                    val enumValues =
                        property["enum"]
                            ?.jsonArray
                            ?.mapNotNull { enumValue ->
                                enumValue.jsonPrimitive.contentOrNull
                            }
                    ToolProperty(
                        type = type,
                        description = propertyDescription,
                        enum = enumValues,
                    )
                }.orEmpty()
        val required =
            schema
                ?.get("required")
                ?.jsonArray
                .orEmpty()
                .mapNotNull { requiredEntry ->
                    requiredEntry.jsonPrimitive.contentOrNull
                }
        return McpDiscoveredTool(
            originalName = name,
            definition =
                ToolDefinition(
                    name = name,
                    description = description,
                    parameters =
                        ToolParameters(
                            properties = properties,
                            required = required,
                        ),
                ),
        )
    }

    // Appends "/mcp" only when the URL has no path of its own.
    private fun resolveEndpoint(): String {
        // Surrounding spaces and one trailing slash are removed first, so a URL ending in "/mcp/"
        // is kept as ending in "/mcp".
        val trimmed = serverUrl.trim().removeSuffix("/")
        return when {
            trimmed.endsWith("/mcp") -> trimmed
            trimmed.contains("/mcp/") -> trimmed
            // Any http or https URL with a path after the host is kept as is; a value without a
            // scheme fails this check and gets "/mcp" appended.
            Regex("^https?://[^/]+/.+").containsMatchIn(trimmed) -> trimmed
            else -> "$trimmed/mcp"
        }
    }

    // The increment and the read happen under one lock, so concurrent requests never share an id.
    private fun nextRequestId(): Int =
        synchronized(lock) {
            nextRequestId += 1
            nextRequestId
        }

    private fun currentSessionId(): String? =
        synchronized(lock) {
            sessionId
        }

    private fun updateSessionId(value: String) {
        synchronized(lock) {
            sessionId = value
        }
    }
}

/**
 * Lenient parsing with unknown keys ignored lets slightly non-standard server output still parse.
 */
internal val MCP_JSON = Json {
    ignoreUnknownKeys = true
    isLenient = true
}

/**
 * initialize tries these in list order, so the first entry is offered first.
 */
internal val MCP_PROTOCOL_VERSIONS = listOf("2025-03-26", "2024-11-05")

private const val MCP_MAX_RESULT_CHARS = 100_000

/**
 * Its size sets the number of retries in postWithRetry: three here, for four attempts in all.
 */
internal val MCP_RETRY_DELAYS_MS = listOf(1_000L, 2_000L, 4_000L)
