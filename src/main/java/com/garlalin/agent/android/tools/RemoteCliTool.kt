/*
 * Exposes remote CLI instance management to the agent as one tool. execute first requires the
 * "ultra" plan tier and a non-blank auth token from the settings snapshot, then resolves the
 * server base URL and dispatches on the "action" argument. Deploy and list always use the HTTP
 * API. Status, restart, stop, update and remove use the mesh gateway when it reports a paired
 * device and fall back to the HTTP API otherwise, while logs and exec work only over mesh. Every
 * HTTP call goes through authorizedJsonRequest, and each handler renders its result as plain-text
 * ToolResult output.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.mesh.MeshGateway
import com.garlalin.agent.android.mesh.NoOpMeshGateway
import com.garlalin.agent.android.runtime.resolveAuthBaseUrl
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.effectivePlanTier
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kotlinx.serialization.json.JsonElement
import okhttp3.MediaType.Companion.toMediaType

/**
 * Both collaborators have defaults, a no-op mesh gateway and a new OkHttpClient, so a Call.Factory
 * can be swapped in to intercept every HTTP request the tool makes.
 */
class RemoteCliTool(
    private val settingsStore: AppSettingsStore,
    private val meshGateway: MeshGateway = NoOpMeshGateway(),
    private val callFactory: Call.Factory = OkHttpClient(),
) : AndroidAgentTool {
    /**
     * Shared by authorizedJsonRequest to encode request bodies and to parse response bodies into a
     * JSON tree.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only "action" is required by the schema; each handler checks its own required arguments.
     * meshAction also reads "lines" and "timeout", which are not declared here.
     */
    override val definition = ToolDefinition(
        name = "remote_cli",
        description = "Deploy and manage remote Orvanta CLI Docker instances on Linux servers. Android supports deploy/list/status/restart/stop/remove/update via the Orvanta server API.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action",
                    enum = listOf("deploy", "list", "status", "logs", "restart", "stop", "remove", "update", "exec"),
                ),
                "host" to ToolProperty(type = "string", description = "SSH hostname or IP for deploy/actions"),
                "port" to ToolProperty(type = "number", description = "SSH port (default 22)"),
                "username" to ToolProperty(type = "string", description = "SSH username (default root)"),
                "password" to ToolProperty(type = "string", description = "SSH password"),
                "ssh_key" to ToolProperty(type = "string", description = "SSH private key contents"),
                "name" to ToolProperty(type = "string", description = "Instance display name"),
                "instance_id" to ToolProperty(type = "string", description = "Remote CLI instance id"),
                "command" to ToolProperty(type = "string", description = "Remote command for exec"),
            ),
            required = listOf("action"),
        ),
    )

    /**
     * The plan-tier and token checks run before the action is read, so even an unknown or missing
     * action reports the subscription or login error first.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        val settings = settingsStore.snapshot()
        if (settings.effectivePlanTier != "ultra") {
            return toolError("Remote CLI deployment requires Ultra subscription.")
        }
        // A blank token is rejected the same way as an absent one.
        val authToken = settings.authToken?.takeIf { it.isNotBlank() }
            ?: return toolError("Not authenticated. Login first.")
        val baseUrl = resolveAuthBaseUrl(settings.customServerUrl)

        // A missing action becomes the empty string and falls to the else branch. Restart, stop
        // and update share managedInstanceAction, and remove has its own mesh handling.
        return when (arguments.string("action").orEmpty()) {
            "deploy" -> deploy(arguments, baseUrl, authToken)
            "list" -> list(baseUrl, authToken)
            "status" -> status(arguments, baseUrl, authToken)
            "logs" -> meshAction(arguments)
            "restart" -> managedInstanceAction(arguments, baseUrl, authToken)
            "stop" -> managedInstanceAction(arguments, baseUrl, authToken)
            "remove" -> remove(arguments, baseUrl, authToken)
            "update" -> managedInstanceAction(arguments, baseUrl, authToken)
            "exec" -> meshAction(arguments)
            else -> toolError("Unknown action. Use: deploy, list, status, logs, restart, stop, remove, update, exec.")
        }
    }

    /**
     * Deploy always goes through the HTTP API, even when mesh is paired, and registers the new
     * instance as a mesh peer afterwards.
     */
    private suspend fun deploy(arguments: JsonObject, baseUrl: String, authToken: String): ToolResult {
        val host = arguments.string("host") ?: return toolError("Missing host.")
        val username = arguments.string("username") ?: "root"
        val password = arguments.string("password")
        val sshKey = arguments.string("ssh_key")
        // At least one non-blank credential is needed. If both are given, authMethod is "key" and
        // both values are still sent.
        if (password.isNullOrBlank() && sshKey.isNullOrBlank()) {
            return toolError("Either password or ssh_key is required for deploy.")
        }

        val displayName = arguments.string("name") ?: host.replace('.', '-')
        val meshConfig = meshGateway.createCliDeployConfig(displayName)

        val payload = buildJsonObject {
            put("host", host)
            put("port", arguments.int("port") ?: 22)
            put("username", username)
            put("authMethod", if (sshKey.isNullOrBlank()) "password" else "key")
            password?.let { put("password", it) }
            sshKey?.let { put("sshKey", it) }
            // "name" is sent only when the caller gave it. The derived displayName is used only
            // for the mesh config.
            arguments.string("name")?.let { put("name", it) }
            put("serverUrl", baseUrl.toServerHost())
            put("meshConfig", meshConfig.cliConfig)
        }

        // A null response means the request itself failed, such as a network error or timeout,
        // rather than an HTTP error status.
        val response = authorizedJsonRequest(baseUrl, authToken, "/v1/cli/deploy", "POST", payload)
            ?: return toolError("Deploy failed.")
        if (response.code !in 200..299) {
            return toolError(response.errorMessage ?: "Deploy failed (HTTP ${response.code}).")
        }

        // A missing or non-object "instance" yields null instead of throwing, so a success
        // response with an odd body still reports success.
        val instance = response.root["instance"]?.jsonObjectOrNull()
        val instanceId = instance?.get("id")?.jsonPrimitive?.content.orEmpty()
        // Name fallback order: the server's name, then the caller's "name", then the raw host (not
        // the dashed display name).
        val instanceName = instance?.get("name")?.jsonPrimitive?.content ?: arguments.string("name") ?: host

        // Mesh registration failures do not fail the deploy.
        runCatching {
            // startIfPaired runs only if saveCliPeer did not throw, because both share one
            // runCatching block.
            meshGateway.saveCliPeer(meshConfig, instanceName)
            meshGateway.startIfPaired()
        }

        return toolSuccess(
            buildString {
                appendLine("CLI deployed:")
                appendLine("- Instance: $instanceName")
                if (instanceId.isNotBlank()) append(instanceId)
                appendLine()
                append("- Mesh: connected")
            }.trimEnd(),
        )
    }

    /**
     * Performs a blocking HTTP call and lists each instance with its id and optional creation
     * time.
     */
    private fun list(baseUrl: String, authToken: String): ToolResult {
        val response = authorizedJsonRequest(baseUrl, authToken, "/v1/cli/instances", "GET")
            ?: return toolError("Failed to fetch instances.")
        if (response.code !in 200..299) {
            return toolError(response.errorMessage ?: "Failed to fetch instances (HTTP ${response.code}).")
        }
        // A missing "instances" key is treated as an empty list and reported as no instances.
        val instances = response.root["instances"]?.jsonArray.orEmpty()
        if (instances.isEmpty()) return toolSuccess("No remote CLI instances found.")
        return toolSuccess(
            buildString {
                appendLine("Remote CLI instances:")
                appendLine()
                instances.forEach { element ->
                    val instance = element.jsonObject
                    val id = instance["id"]?.jsonPrimitive?.content.orEmpty()
                    // The name falls back to the id, and "online" counts as false when it is
                    // absent or not a boolean.
                    val name = instance["name"]?.jsonPrimitive?.content ?: id
                    val online = instance["online"]?.jsonPrimitive?.booleanOrNull ?: false
                    val createdAt = instance["createdAt"]?.jsonPrimitive?.content
                    appendLine("${if (online) "" else ""} $name ($id)")
                    createdAt?.let { appendLine("  created: $it") }
                }
            }.trimEnd(),
        )
    }

    /**
     * When mesh is paired, the request is delegated entirely and instance_id becomes optional.
     * Otherwise instance_id is required.
     */
    private suspend fun status(arguments: JsonObject, baseUrl: String, authToken: String): ToolResult {
        if (meshGateway.snapshot().isPaired) {
            return meshAction(arguments)
        }

        val instanceId = arguments.string("instance_id") ?: return toolError("Missing instance_id.")
        val response = authorizedJsonRequest(baseUrl, authToken, "/v1/cli/instances", "GET")
            ?: return toolError("Failed to fetch instances.")
        if (response.code !in 200..299) {
            return toolError(response.errorMessage ?: "Failed to fetch instances (HTTP ${response.code}).")
        }
        // There is no per-instance lookup: the full instance list is fetched and the first entry
        // whose id matches exactly is used.
        val instance = response.root["instances"]?.jsonArray.orEmpty()
            .map { it.jsonObject }
            .firstOrNull { it["id"]?.jsonPrimitive?.content == instanceId }
            ?: return toolError("Instance '$instanceId' not found.")
        return toolSuccess(
            buildString {
                appendLine("Instance status:")
                appendLine("- Name: ${instance["name"]?.jsonPrimitive?.content ?: instanceId}")
                appendLine(instanceId)
                appendLine("- Online: ${if (instance["online"]?.jsonPrimitive?.booleanOrNull == true) "yes" else ""}")
                instance["createdAt"]?.jsonPrimitive?.content?.let { append("- Created: $it") }
            }.trimEnd(),
        )
    }

    /**
     * Maps the tool action to a mesh RPC method name. Pairing is checked again here because logs
     * and exec reach this directly from execute.
     */
    private suspend fun meshAction(arguments: JsonObject): ToolResult {
        if (!meshGateway.snapshot().isPaired) {
            return toolError("No paired device. The remote CLI must be paired via mesh first.")
        }
        val action = arguments.string("action") ?: return toolError("Missing action.")
        val method = when (action) {
            "status" -> "cli.status"
            "logs" -> ""
            "restart", "update" -> "cli.restart"
            "stop" -> ""
            "exec" -> ""
            else -> return toolError("Unsupported mesh action: $action")
        }
        // Only the optional arguments present are forwarded. Logs always sends "lines", defaulting
        // to 50, while other actions send it only when given.
        val params = buildJsonObject {
            arguments.string("command")?.let { put("command", it) }
            if (action == "logs") {
                put("lines", arguments.int("lines") ?: 50)
            } else {
                arguments.int("lines")?.let { put("lines", it) }
            }
            arguments.int("timeout")?.let { put("timeout", it) }
        }
        // Exceptions thrown by sendRpc become tool errors that carry the exception message, or its
        // string form when the message is null.
        return runCatching {
            val response = meshGateway.sendRpc(
                toolName = method,
                arguments = params,
                targetDeviceId = arguments.string("instance_id"),
            )
            if (response.isError) {
                toolError("$action failed: ${response.content}")
            } else {
                toolSuccess(response.content)
            }
        }.getOrElse {
            toolError("$action failed: ${it.message ?: it.toString()}")
        }
    }

    /**
     * Prefers mesh when it is paired, and otherwise uses the HTTP action endpoint, which
     * additionally needs host and credentials.
     */
    private suspend fun managedInstanceAction(arguments: JsonObject, baseUrl: String, authToken: String): ToolResult {
        return if (meshGateway.snapshot().isPaired) {
            meshAction(arguments)
        } else {
            instanceAction(arguments, baseUrl, authToken)
        }
    }

    private suspend fun remove(arguments: JsonObject, baseUrl: String, authToken: String): ToolResult {
        if (meshGateway.snapshot().isPaired) {
            // Over mesh, removal is a stop of the instance.
            val stopResult = meshAction(
                buildJsonObject {
                    put("action", "stop")
                    arguments.string("instance_id")?.let { put("instance_id", it) }
                },
            )
            if (stopResult.isError) {
                // The stop error is wrapped again, so a mesh failure X reads "remove failed: stop
                // failed: X".
                return toolError("remove failed: ${stopResult.content}")
            }
            return toolSuccess("Instance stopped and marked for removal. Container cleanup can be completed on the remote host if needed.")
        }
        return instanceAction(arguments, baseUrl, authToken)
    }

    /**
     * Unlike deploy, credentials are optional here and port has no default. authMethod is "key"
     * whenever ssh_key is present, even if it is blank, and "password" otherwise.
     */
    private fun instanceAction(arguments: JsonObject, baseUrl: String, authToken: String): ToolResult {
        val action = arguments.string("action") ?: return toolError("Missing action.")
        val instanceId = arguments.string("instance_id") ?: return toolError("Missing instance_id.")
        val host = arguments.string("host") ?: return toolError("Missing host for instance action.")
        val username = arguments.string("username") ?: "root"
        val payload = buildJsonObject {
            put("action", action)
            put("host", host)
            put("username", username)
            arguments.int("port")?.let { put("port", it) }
            arguments.string("password")?.let { put("password", it) }
            val sshKey = arguments.string("ssh_key")
            if (sshKey != null) {
                put("sshKey", sshKey)
                put("authMethod", "key")
            } else {
                put("authMethod", "password")
            }
        }
        val response = authorizedJsonRequest(
            baseUrl = baseUrl,
            authToken = authToken,
            path = "/v1/cli/instances/$instanceId/action",
            method = "POST",
            body = payload,
        ) ?: return toolError("$action failed.")

        if (response.code !in 200..299) {
            return toolError(response.errorMessage ?: "$action failed (HTTP ${response.code}).")
        }
        // Server output is cut to its first 2000 characters before being appended after a blank
        // line.
        val output = response.root["output"]?.jsonPrimitive?.content?.take(2000).orEmpty()
        return toolSuccess(
            buildString {
                append("Remote CLI action '$action' succeeded for $instanceId.")
                if (output.isNotBlank()) {
                    appendLine()
                    appendLine()
                    append(output)
                }
            },
        )
    }

    /**
     * Only the method string "POST" sends a body; any other value is sent as a GET. Returns null
     * when the call throws.
     */
    private fun authorizedJsonRequest(
        baseUrl: String,
        authToken: String,
        path: String,
        method: String,
        body: JsonObject? = null,
    ): JsonHttpResponse? {
        val requestBuilder = Request.Builder()
            .url(baseUrl.trimEnd('/') + path)
            .header("Authorization", "Bearer $authToken")
        val request = if (method == "POST") {
            requestBuilder
                .header("Content-Type", "application/json")
                .post(json.encodeToString(JsonObject.serializer(), body ?: buildJsonObject { }).toRequestBody(JSON_MEDIA_TYPE))
                .build()
        } else {
            requestBuilder.get().build()
        }
        // A network failure or timeout is null, which each caller turns into its own error.
        return runCatching {
            // execute blocks the calling thread, and use closes the response after the body has
            // been read.
            callFactory.newCall(request).execute().use { response ->
                val raw = response.body?.string().orEmpty()
                // A non-JSON or non-object body becomes an empty object, so the HTTP code is still
                // reported. The error text comes from "message" first, then "error".
                val root = runCatching { json.parseToJsonElement(raw).jsonObject }.getOrDefault(buildJsonObject { })
                JsonHttpResponse(
                    code = response.code,
                    root = root,
                    errorMessage = root["message"]?.jsonPrimitive?.contentOrNull
                        ?: root["error"]?.jsonPrimitive?.contentOrNull,
                )
            }
        }.getOrNull()
    }

    private fun String.toServerHost(): String {
        // Only one http or https scheme prefix is removed, plus any trailing slashes; a path after
        // the host is kept.
        return removePrefix("https://").removePrefix("http://").trimEnd('/')
    }
}

/**
 * Used as the media type of every POST body built by authorizedJsonRequest.
 */
private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

/**
 * Returns null for a null receiver and also for a non-object element, because the exception thrown
 * by jsonObject is caught.
 */
internal fun JsonElement?.jsonObjectOrNull(): JsonObject? = runCatching { this?.jsonObject }.getOrNull()
