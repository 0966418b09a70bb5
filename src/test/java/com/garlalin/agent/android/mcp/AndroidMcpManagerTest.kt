/*
 * Connects an MCP server through AndroidMcpManager, using the credential read from
 * JsonFileMcpCredentialStore, then calls the server's tools through an AndroidToolExecutor whose
 * extra tools come from the manager's dynamicTools. The second test saves a wrong credential and
 * reconnects. It then checks that the failure is recorded on the server entry and that its tools
 * leave the executor.
 */
package com.garlalin.agent.android.mcp

import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.JsonFileMcpCredentialStore
import com.garlalin.agent.android.tools.AndroidToolExecutor
import com.garlalin.agent.android.tools.ToolCatalog
import com.garlalin.agent.android.tools.call
import com.garlalin.agent.android.tools.ok
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.McpStandIn

/** An MCP server added by URL, its credential from the credential store, its tools called through the executor as the agent does. */
@RunWith(RobolectricTestRunner::class)
class AndroidMcpManagerTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy because tmp.root throws until the TemporaryFolder rule has set up the folder before the
     * test body. Each field reads the one above, so first use inside a test builds the whole chain
     * in order.
     */
    private val store by lazy { JsonFileExtensionsStore(tmp.root.resolve("data/extensions.json")) }
    private val credentials by lazy { JsonFileMcpCredentialStore(tmp.root.resolve("data/mcp-secrets.json")) }
    private val manager by lazy { AndroidMcpManager(store, secretProvider = { credentials.getSecrets(it) }) }
    private val executor by lazy {
        AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), emptyList(), extraToolsProvider = { manager.dynamicTools() })
    }

    @Test
    fun serverAddedByUrlNegotiatesAVersionAndItsToolsRunThroughTheExecutor() = McpStandIn.start(0, "s3cret", listOf("2024-11-05")).use { server ->
        credentials.saveSecrets("Calc Server", mapOf("api_token" to "s3cret"))
        // connectServer returns the server's tools, two here. The session map then records the one
        // protocol version both sides settled on.
        assertEquals(2, runBlocking { manager.connectServer("Calc Server", server.baseUrl()) }.size)

        assertEquals(listOf("2024-11-05"), server.sessions().values.toList())
        // A tool name is mcp_, then the server name lowercased with its space as an underscore,
        // then the server's own tool name: Calc Server plus add gives mcp_calc_server_add.
        assertEquals(
            listOf("mcp_calc_server_add", "mcp_calc_server_text_stats"),
            executor.definitions.map { it.name }.filter { it.startsWith("mcp_") },
        )
        assertEquals("2 + 3.5 = 5.5", executor.call("mcp_calc_server_add", """{"a":2,"b":3.5}""").ok())
        assertEquals("3 words, 13 characters, 2 lines", executor.call("mcp_calc_server_text_stats", """{"text":"one two\nthree"}""").ok())
        // Leaving out b comes back as an error result carrying the server's message, not as a
        // thrown exception.
        val missing = executor.call("mcp_calc_server_add", """{"a":2}""")
        assertEquals(true to "Missing or non-numeric argument: b", missing.isError to missing.content)
        // The store keeps the bare server-side tool names, without the mcp_ prefix.
        assertEquals(listOf("add", "text_stats"), store.listMcpServers().single().toolNames)
    }

    @Test
    fun aWrongCredentialFailsTheConnectionAndDropsTheServersTools() = McpStandIn.start(0, "ada:pw").use { server ->
        credentials.saveSecrets("calc", mapOf("username" to "ada", "password" to "pw"))
        runBlocking { manager.connectServer("calc", server.baseUrl()) }
        // The argument a is sent as a string and still adds to 8.
        assertEquals("4 + 4 = 8", executor.call("mcp_calc_add", """{"a":"4","b":4}""").ok())

        credentials.saveSecrets("calc", mapOf("username" to "ada", "password" to "wrong"))
        // A null URL reconnects the server already stored under that name, now with the wrong
        // password saved for it.
        val error = runCatching { runBlocking { manager.connectServer("calc", null) } }.exceptionOrNull()
        // The failure surfaces as McpException.Server carrying the server's error code and
        // message.
        assertEquals(-32001 to "Unauthorized: missing or wrong credential", (error as McpException.Server).code to error.message)
        assertEquals(McpServerStatus.ERROR to error.message, manager.listServers().single().let { it.status to it.lastError })
        // With the server in ERROR its tools are gone from the executor, so the old name is
        // unknown.
        assertEquals("Unknown tool: mcp_calc_add", executor.call("mcp_calc_add", """{"a":1,"b":1}""").content)
    }
}
