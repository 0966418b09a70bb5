package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.JsonFileScriptedToolStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** store_search against a local stand-in for the community marketplace, reached through the custom server URL. */
class StoreSearchToolTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun searchListsMarketplaceItemsAndInstallPutsSkillsAndToolsInTheirStores() = LocalHttp { line, _ ->
        when (line) {
            "GET /v1/community/skills?q=trip%20planner&limit=15" ->
                200 to """{"skills":[{"id":"sk-1","name":"Trip planner","description":"Plans trips","rating_avg":4.5,"downloads":12,"featured":1}]}"""
            "GET /v1/community/tools?q=trip%20planner&limit=15" ->
                200 to """{"tools":[{"id":"tl 9","name":"currency_rate","description":"Rates","rating":4.0,"downloads":3,"mode":"proactive"}]}"""
            "GET /v1/community/mcp?q=trip%20planner&limit=15" -> 200 to """{"servers":[]}"""
            "POST /v1/community/skills/sk-1/install" ->
                200 to """{"name":"Trip planner","description":"Plans trips","instructions":"Ask for dates first.","triggers":["trip","travel"]}"""
            "POST /v1/community/tools/tl%209/install" -> 200 to """{"name":"currency_rate","description":"Rates",
                "parameter_names":["from","to"],"parameter_descriptions":["From","To"],"required_parameters":["from"],"script":"return 1;"}"""
            "POST /v1/community/skills/paid/install" -> 403 to """{"error":"forbidden","message":"Upgrade to Pro to install"}"""
            else -> null
        }
    }.use { http ->
        val settings = JsonFileAppSettingsStore(tmp.root.resolve("settings.json"))
        settings.update { it.copy(authToken = "tok-1", customServerUrl = http.url + "/") }
        val catalog = ToolCatalog.default()
        val skills = JsonFileExtensionsStore(tmp.root.resolve("extensions.json"))
        val scripted = JsonFileScriptedToolStore(tmp.newFolder("scripted-tools"))
        val executor = AndroidToolExecutor.withBuiltIns(
            catalog,
            listOf(StoreSearchTool(settings, catalog, extensionsStore = skills, scriptedToolStore = scripted)),
        )

        assertEquals(
            """
            Found 2 results for 'trip planner':

            1. 📘 **Trip planner** ⭐
               Type: skill | Rating: 4.5 | Downloads: 12
               Plans trips
               ID: `sk-1`

            2. 🔧 **currency_rate** ⚡proactive
               Type: tool | Rating: 4.0 | Downloads: 3
               Rates
               ID: `tl 9`
            """.trimIndent(),
            executor.call("store_search", """{"action":"search","query":" trip planner "}""").ok(),
        )
        executor.call("store_search", """{"action":"install","item_type":"skill","item_id":"sk-1"}""").ok()
        assertEquals(listOf("trip", "travel"), skills.listSkills().single().triggers)
        executor.call("store_search", """{"action":"install","item_type":"tool","item_id":"tl 9"}""").ok()
        assertEquals("return 1;", scripted.getTool("currency_rate")!!.script)
        assertTrue(catalog.isActive("currency_rate"))

        val installed = executor.call("store_search", """{"action":"list_installed"}""").ok()
        assertTrue(installed, "Trip planner [ON]" in installed && "currency_rate [ON]" in installed)
        executor.call("store_search", """{"action":"uninstall","item_type":"tool","item_id":"currency_rate"}""").ok()
        assertTrue(catalog.getEntries().none { it.name == "currency_rate" })
        val refused = executor.call("store_search", """{"action":"install","item_type":"skill","item_id":"paid"}""")
        assertEquals(true to "Upgrade to Pro to install", refused.isError to refused.content)
        settings.update { it.copy(authToken = " ") }
        assertTrue(executor.call("store_search", """{"action":"search","query":"trip"}""").content.startsWith("Not authenticated."))
        assertEquals(6, http.requests.size)
    }
}
