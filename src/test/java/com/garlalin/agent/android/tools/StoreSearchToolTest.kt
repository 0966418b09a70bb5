/*
 * Tests store_search against ServerStandIn, whose community store lists an MCP item served by
 * McpStandIn. Each test registers an account for a token, writes it and the server URL into the
 * settings, and builds an executor with StoreSearchTool. The tool is wired to the extensions
 * store, scripted tool store and MCP manager. Installs are checked in the store each item type
 * lands in, and publishing goes through OkHttpMarketplacePublishService with the same token. The
 * second test turns store refusals, an unknown token and a blank token into error results.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import com.garlalin.agent.android.mcp.AndroidMcpManager
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.JsonFileScriptedToolStore
import com.garlalin.agent.android.ui.MarketplaceSkillPublishRequest
import com.garlalin.agent.android.ui.OkHttpMarketplacePublishService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.McpStandIn
import standin.ServerStandIn

/** store_search against the server stand-in's community store, reached through the custom server URL; its MCP item is the MCP stand-in. */
@RunWith(RobolectricTestRunner::class)
class StoreSearchToolTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Registers a fresh account on the given server and returns its session token.
     */
    private fun signIn(server: ServerStandIn) = runBlocking { OkHttpAuthSessionApi({ server.baseUrl() }).register("ada@example.org", "pw").token }

    @Test
    fun searchFindsCatalogueItemsInstallPutsThemInTheirStoresAndPublishGoesToReview() = McpStandIn.start(0, null).use { mcp ->
        ServerStandIn.start(0, mcp.baseUrl()).use { server ->
            val baseUrl = server.baseUrl()
            val token = signIn(server)
            val settings = JsonFileAppSettingsStore(tmp.root.resolve("settings.json"))
            // The URL ends with a slash here but not in the other test, so both forms must reach
            // the server.
            settings.update { it.copy(authToken = token, customServerUrl = "$baseUrl/") }
            val catalog = ToolCatalog.default()
            val skills = JsonFileExtensionsStore(tmp.root.resolve("extensions.json"))
            val scripted = JsonFileScriptedToolStore(tmp.newFolder("scripted-tools"))
            // MCP items installed from the store are exposed through this manager's dynamicTools,
            // passed to the executor as extra tools.
            val mcpManager = AndroidMcpManager(skills)
            val executor = AndroidToolExecutor.withBuiltIns(
                catalog,
                listOf(StoreSearchTool(settings, catalog, extensionsStore = skills, scriptedToolStore = scripted, mcpManager = mcpManager)),
                extraToolsProvider = { mcpManager.dynamicTools() },
            )

            // The query is trimmed before searching, so the padded input is reported as 'calc'.
            assertEquals(
                """
                Found 3 results for 'calc':

                1. 🔧 **tip_calculator** ⭐
                   Type: tool | Rating: 4.4 | Downloads: 64
                   Splits a bill with a tip between people
                   ID: `tool-4`

                2. 🔌 **Calculator MCP** ⭐
                   Type: mcp | Rating: 4.5 | Downloads: 50
                   Adds numbers and counts text over MCP
                   ID: `mcp-7`

                3. 🔌 **Self-hosted calculator MCP**
                   Type: mcp | Rating: 4.0 | Downloads: 9
                   The same MCP tools on a server of your own
                   ID: `mcp-8`
                """.trimIndent(),
                executor.call("store_search", """{"action":"search","query":" calc "}""").ok(),
            )
            assertTrue(executor.call("store_search", """{"action":"search","query":"trip"}""").ok().contains("ID: `skill-1`"))
            // Installing a skill writes it, with its triggers, to the extensions store.
            executor.call("store_search", """{"action":"install","item_type":"skill","item_id":"skill-1"}""").ok()
            assertEquals(listOf("trip", "travel", "itinerary"), skills.listSkills().single().triggers)
            executor.call("store_search", """{"action":"install","item_type":"tool","item_id":"tool-4"}""").ok()
            // An installed tool lands in the scripted tool store and becomes active in the shared
            // catalog.
            assertEquals(listOf("amount"), scripted.getTool("tip_calculator")!!.requiredParameters)
            assertTrue(catalog.isActive("tip_calculator"))
            executor.call("store_search", """{"action":"install","item_type":"mcp","item_id":"mcp-7"}""").ok()
            // The installed item's add tool is named from the item name and the tool, and answers
            // through the MCP server.
            assertEquals("1 + 2 = 3", executor.call("mcp_calculator_mcp_add", """{"a":1,"b":2}""").ok())

            val installed = executor.call("store_search", """{"action":"list_installed"}""").ok()
            // list_installed spans all three stores; skills and tools show their enabled state.
            assertTrue(installed, "Trip planner [ON]" in installed && "tip_calculator [ON]" in installed && "Calculator MCP" in installed)
            executor.call("store_search", """{"action":"uninstall","item_type":"tool","item_id":"tip_calculator"}""").ok()
            // Uninstalling the tool also removes its catalog entry.
            assertTrue(catalog.getEntries().none { it.name == "tip_calculator" })

            val publish = OkHttpMarketplacePublishService()
            val published = runBlocking {
                publish.publishSkill(baseUrl, token, MarketplaceSkillPublishRequest("Packing list", "Lists what to pack", "Ask where and how long.", listOf("pack")))
            }
            // A published skill is not live at once; it waits for review.
            assertEquals("Packing list published for pending review.", published.getOrThrow())
            // Fetching own items with the all filter returns the one just published, pending and
            // owned.
            val own = runBlocking { publish.fetchOwnItems(baseUrl, token, "all", emptySet()) }.getOrThrow().single()
            assertEquals(listOf("Packing list", "skill", "pending", "true"), listOf(own.name, own.itemType, own.status, "${own.isOwnItem}"))
        }
    }

    @Test
    fun storeRefusalsComeBackAsToolErrorsWithTheStoresReason() = ServerStandIn.start(0).use { server ->
        val settings = JsonFileAppSettingsStore(tmp.root.resolve("settings.json"))
        settings.update { it.copy(authToken = signIn(server), customServerUrl = server.baseUrl()) }
        val catalog = ToolCatalog.default()
        val executor = AndroidToolExecutor.withBuiltIns(
            catalog,
            listOf(StoreSearchTool(settings, catalog, extensionsStore = JsonFileExtensionsStore(tmp.root.resolve("extensions.json")))),
        )
        // An unknown item id is an error whose text is the store's reason.
        val missing = executor.call("store_search", """{"action":"install","item_type":"skill","item_id":"skill-99"}""")
        assertEquals(true to "No skill with id 'skill-99' in the store.", missing.isError to missing.content)
        settings.update { it.copy(authToken = "signed-out-token") }
        // A token the server does not accept yields an error carrying the HTTP status.
        assertEquals("Marketplace search failed (HTTP 401)", executor.call("store_search", """{"action":"search","query":"trip"}""").content)
        settings.update { it.copy(authToken = " ") }
        // A blank token counts as signed out and gives a not-authenticated error.
        assertTrue(executor.call("store_search", """{"action":"search","query":"trip"}""").content.startsWith("Not authenticated."))
    }
}
