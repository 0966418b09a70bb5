/*
 * Keeps a registry of remote MCP servers reached over HTTP. Each server's discovered tools become
 * agent tools with collision-free names, and calls on them are routed back to the client that
 * discovered them. Server configs persist in the extensions store, while live clients, tool
 * bindings and per-server status snapshots sit in three maps guarded by one lock. connectServer
 * resolves a URL, marks the server as connecting, initializes a client without holding the lock,
 * then swaps the old registration for the new one and optionally persists it. listServers merges
 * stored configs with runtime snapshots, and executeTool forwards a call by its exposed name.
 */
package com.garlalin.agent.android.mcp

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.ExtensionsStore
import com.garlalin.agent.android.tools.AndroidAgentTool
import kotlinx.serialization.json.JsonObject
import okhttp3.OkHttpClient

class AndroidMcpManager(
    private val store: ExtensionsStore,
    private val httpClient: OkHttpClient = OkHttpClient(),
    private val secretProvider: (String) -> Map<String, String> = { emptyMap() },
) {
    // Guards clients, toolBindings and serverStates together; client initialization and tool calls
    // run outside it.
    private val lock = Any()
    private val clients = mutableMapOf<String, AndroidMcpClient>()
    // Insertion order is kept, so dynamicTools lists tools in the order they were registered.
    private val toolBindings = linkedMapOf<String, McpToolBinding>()
    // Runtime status per server name; entries for names no longer in the store stay here but are
    // never returned by listServers.
    private val serverStates = mutableMapOf<String, McpServerSnapshot>()

    // Each enabled server is tried independently, so one failure does not stop the rest.
    // resolveUrl can throw before connectServer records any state, and this handler records ERROR
    // for that case too.
    suspend fun reconnectPersistedServers() {
        store.listMcpServers()
            .filter { it.isEnabled }
            .forEach { server ->
                runCatching { connectServer(server.name, server.url, persistOnSuccess = true) }
                    .onFailure { error ->
                        synchronized(lock) {
                            serverStates[server.name] = McpServerSnapshot(
                                name = server.name,
                                url = server.url,
                                toolCount = server.toolNames.size,
                                status = McpServerStatus.ERROR,
                                lastError = error.message,
                            )
                        }
                    }
            }
    }

    suspend fun connectServer(
        name: String,
        url: String? = null,
        persistOnSuccess: Boolean = true,
    ): List<ToolDefinition> {
        val normalizedName = name.trim()
        // Throws IllegalArgumentException when neither the argument nor the store yields a URL;
        // this happens before the try block, so no ERROR snapshot is written.
        val resolvedUrl = resolveUrl(normalizedName, url)
        synchronized(lock) {
            serverStates[normalizedName] = McpServerSnapshot(
                name = normalizedName,
                url = resolvedUrl,
                toolCount = existingToolCount(normalizedName),
                status = McpServerStatus.CONNECTING,
            )
        }

        val client = AndroidMcpClient(
            serverName = normalizedName,
            serverUrl = resolvedUrl,
            httpClient = httpClient,
            secretProvider = { secretProvider(normalizedName) },
        )
        return try {
            // Runs without the lock, so the previous client and its tools stay usable until the
            // new handshake succeeds.
            val tools = client.initialize()
            synchronized(lock) {
                // Drops the old client and bindings first, so a reconnect replaces tools instead
                // of adding _2-suffixed duplicates. The stored config is kept, and the
                // DISCONNECTED snapshot written there is overwritten just below.
                disconnectInternal(normalizedName, removePersisted = false)
                clients[normalizedName] = client
                registerTools(normalizedName, client, tools)
                serverStates[normalizedName] = McpServerSnapshot(
                    name = normalizedName,
                    url = resolvedUrl,
                    toolCount = tools.size,
                    status = McpServerStatus.CONNECTED,
                )
            }

            if (persistOnSuccess) {
                // Runs outside the lock. If the upsert throws, the catch block removes the tools
                // that were just registered and marks the server ERROR.
                store.upsertMcpServer(
                    AndroidMcpServerConfig(
                        name = normalizedName,
                        url = resolvedUrl,
                        toolNames = tools.map { it.originalName },
                        isEnabled = true,
                    ),
                )
            }
            // Returns the definitions as the server reported them, with original names; the
            // renamed definitions live only in the bindings.
            tools.map { it.definition }
        } catch (error: Throwable) {
            synchronized(lock) {
                // Clears any earlier bindings and client for this server too, so a failed
                // reconnect leaves it with no tools.
                toolBindings.entries.removeAll { it.value.serverName == normalizedName }
                clients.remove(normalizedName)
                serverStates[normalizedName] = McpServerSnapshot(
                    name = normalizedName,
                    url = resolvedUrl,
                    toolCount = existingToolCount(normalizedName),
                    status = McpServerStatus.ERROR,
                    lastError = error.message,
                )
            }
            throw error
        }
    }

    fun disconnectServer(
        name: String,
    ): Boolean {
        val normalizedName = name.trim()
        return synchronized(lock) {
            // The store entry is removed before the lookup, so the result mainly reflects whether
            // a live client existed.
            disconnectInternal(normalizedName, removePersisted = true)
        }
    }

    fun listServers(): List<McpServerSnapshot> {
        val persisted = store.listMcpServers()
        // Copies the runtime map under the lock; the store is read outside it.
        val runtime = synchronized(lock) { serverStates.values.associateBy { it.name } }
        // Only stored servers are listed, and a runtime snapshot takes precedence over the stored
        // one. Servers never connected show as DISCONNECTED.
        return persisted.map { server ->
            runtime[server.name]
                ?: McpServerSnapshot(
                    name = server.name,
                    url = server.url,
                    toolCount = server.toolNames.size,
                    status = McpServerStatus.DISCONNECTED,
                )
        }.sortedBy { it.name }
    }

    fun dynamicTools(): List<AndroidAgentTool> = synchronized(lock) {
        toolBindings.values.map { it.tool }
    }

    fun isMcpTool(name: String): Boolean = synchronized(lock) {
        toolBindings.containsKey(name)
    }

    suspend fun executeTool(
        exposedName: String,
        arguments: JsonObject,
    ): ToolResult {
        // The lock covers only the lookup; the remote call runs without it.
        val binding = synchronized(lock) { toolBindings[exposedName] }
            ?: return toolError("Unknown MCP tool '$exposedName'.")

        // Thrown failures become error results instead of propagating, and a remote isError reply
        // maps to toolError with the server's content.
        return runCatching {
            binding.client.callTool(binding.originalToolName, arguments)
        }.fold(
            onSuccess = { result ->
                if (result.isError) toolError(result.content) else toolSuccess(result.content)
            },
            onFailure = { error ->
                toolError("MCP tool '${binding.originalToolName}' failed: ${error.message ?: error}")
            },
        )
    }

    private fun resolveUrl(name: String, overrideUrl: String?): String {
        // A blank or whitespace override falls back to the stored URL.
        overrideUrl?.trim()?.takeIf { it.isNotBlank() }?.let { return it }
        return store.listMcpServers().find { it.name == name }?.url
            ?: throw IllegalArgumentException("Missing MCP server URL for '$name'.")
    }

    private fun registerTools(
        serverName: String,
        client: AndroidMcpClient,
        tools: List<McpDiscoveredTool>,
    ) {
        // Starts from every name already bound to any server and grows with this batch. This way
        // two tools of one server whose slugs collide still get distinct names.
        val reservedNames = toolBindings.keys.toMutableSet()
        tools.forEach { tool ->
            val exposedName = uniqueExposedName(serverName, tool.originalName, reservedNames)
            reservedNames += exposedName
            val definition = tool.definition.copy(
                name = exposedName,
                description = buildString {
                    append("[MCP ")
                    append(serverName)
                    append("] ")
                    append(tool.definition.description.ifBlank { tool.originalName })
                    append(" (remote tool: ")
                    append(tool.originalName)
                    append(")")
                },
            )
            toolBindings[exposedName] = McpToolBinding(
                serverName = serverName,
                originalToolName = tool.originalName,
                client = client,
                tool = McpProxyTool(
                    definition = definition,
                    exposedName = exposedName,
                    manager = this,
                ),
            )
        }
    }

    private fun uniqueExposedName(
        serverName: String,
        toolName: String,
        usedNames: Set<String>,
    ): String {
        // Server "My Files" with tool "read-file" gives mcp_my_files_read_file; if that is taken,
        // the suffixes _2, _3 and so on are tried in turn.
        val base = "mcp_${slug(serverName)}_${slug(toolName)}"
        if (base !in usedNames) {
            return base
        }
        var index = 2
        while ("${base}_$index" in usedNames) {
            index += 1
        }
        return "${base}_$index"
    }

    // Lowercases, turns each run of characters outside a-z, 0-9 and _ into one underscore, and
    // trims edge underscores. For example "--" becomes "tool".
    private fun slug(value: String): String {
        return value
            .lowercase()
            .replace(Regex("[^a-z0-9_]+"), "_")
            .trim('_')
            .ifBlank { "tool" }
    }

    // Uses the stored tool list; 0 when the server is not stored.
    private fun existingToolCount(name: String): Int {
        return store.listMcpServers().firstOrNull { it.name == name }?.toolNames?.size ?: 0
    }

    private fun disconnectInternal(
        serverName: String,
        removePersisted: Boolean,
    ): Boolean {
        val removedClient = clients.remove(serverName)
        toolBindings.entries.removeAll { it.value.serverName == serverName }
        if (removePersisted) {
            store.removeMcpServer(serverName)
        }
        val persisted = store.listMcpServers().find { it.name == serverName }
        serverStates[serverName] = McpServerSnapshot(
            name = serverName,
            url = persisted?.url ?: removedClient?.serverUrl.orEmpty(),
            toolCount = persisted?.toolNames?.size ?: 0,
            status = McpServerStatus.DISCONNECTED,
        )
        // True when there was a live client or a config is still stored.
        return removedClient != null || persisted != null
    }
}
