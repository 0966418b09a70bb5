/*
 * Drives the extensions tool and JavaScript plugin tools through AndroidToolExecutor. A JSON
 * extensions store, a SQLite conversation repository and an AndroidPluginManager are all rooted in
 * a per-test temporary folder. Plugins are written to disk as a manifest and main.js before the
 * environment is built, so initialize finds them. Their tools then reach the executor through
 * extraToolsProvider, and plugin code calls back into the executor through callTool. The tests
 * cover skills attached to a chat, plugin storage, HTTP and nested calls, enable and disable, and
 * how load failures, runtime errors and self-recursion are reported.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.plugin.AndroidPluginManager
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.SQLiteConversationRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The extensions tool and plugin tools through the executor, wired as the app environment does. */
@RunWith(RobolectricTestRunner::class)
class ExtensionsToolTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy because the TemporaryFolder root exists only after the rule has run for a test; reading
     * tmp.root during construction would throw.
     */
    private val store by lazy { JsonFileExtensionsStore(tmp.root.resolve("data/extensions.json")) }
    private val repository by lazy { SQLiteConversationRepository(tmp.root.resolve("data/conversations.db")) }

    /**
     * Writes plugins/<id>/manifest.json and main.js; the manifest name is the id with its first
     * letter uppercased, which is where Greeter in later expectations comes from.
     */
    private fun plugin(id: String, script: String) = File(tmp.root, "plugins/$id").run {
        mkdirs()
        resolve("manifest.json").writeText("""{"id":"$id","name":"${id.replaceFirstChar(Char::uppercase)}","description":"Test plugin $id"}""")
        resolve("main.js").writeText(script)
    }

    private fun environment(): Pair<AndroidToolExecutor, AndroidPluginManager> {
        // The callTool lambda reads executor only when invoked; a callTool during initialize,
        // before the assignment below, would throw on the uninitialized lateinit.
        lateinit var executor: AndroidToolExecutor
        val pluginManager = AndroidPluginManager(tmp.root, store, callTool = { executor.execute(it) })
        // Initialize loads every plugin folder the test wrote before calling environment.
        runBlocking { pluginManager.initialize() }
        executor = AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(CalculatorTool(), ExtensionsTool(store, { repository }, pluginManager = pluginManager)),
            extraToolsProvider = { pluginManager.dynamicTools() },
        )
        return executor to pluginManager
    }

    @Test
    fun skillsAreCreatedToggledAndAttachedToAChat() {
        val (executor, _) = environment()
        // The chat must exist before attach, which stores the skill name on that conversation.
        val chat = runBlocking { repository.createConversation(Conversation(title = "Trip")) }
        executor.call("extensions", """{"type":"skill","action":"create","name":"Packing","description":"Packing lists","instructions":"List items by category.","triggers":"pack, luggage"}""").ok()
        executor.call("extensions", """{"type":"skill","action":"toggle","name":"Packing","enabled":false}""").ok()
        // A toggled-off skill is listed with [OFF], followed by its triggers as given.
        assertTrue(executor.call("extensions", """{"type":"skill","action":"list"}""").ok().contains("[OFF] Packing: Packing lists\n  Triggers: pack, luggage"))

        executor.call("extensions", """{"type":"skill","action":"attach","name":"Packing","_conversation_id":"${chat.id}"}""").ok()
        assertEquals(listOf("Packing"), repository.getConversation(chat.id)!!.enabledSkillNames)
        assertEquals("Conversation-attached skills: Packing", executor.call("extensions", """{"type":"skill","action":"list_active","_conversation_id":"${chat.id}"}""").ok())
    }

    /**
     * LocalHttp answers only GET /quote with 200 and a fixed body; any other request gets 404.
     */
    @Test
    fun javascriptPluginToolIsCalledByNameAndDisabledAndEnabled() = LocalHttp { line, _ -> if (line == "GET /quote") 200 to "Carpe diem" else null }.use { http ->
        plugin(
            "greeter",
            """
            exports.tools = [{
              name: "greet",
              description: "Greets someone",
              parameters: { properties: { name: { type: "string", description: "Who" } }, required: ["name"] },
              execute: function (args) {
                var visits = (api.storage.get("visits") || 0) + 1;
                api.storage.set("visits", visits);
                return { text: "Hello, " + args.name + "!", visits: visits, quote: api.http("${http.url}/quote").body,
                  sum: api.callTool("calculator", { action: "calculate", expression: "2 + 3" }) };
              }
            }];
            """.trimIndent(),
        )
        val (executor, _) = environment()
        // Plugin tools are named plugin_<id>_<tool>, and their description is prefixed with the
        // manifest name in brackets.
        val definition = executor.definitions.single { it.name == "plugin_greeter_greet" }
        assertEquals("[Plugin Greeter] Greets someone", definition.description)
        // The first call stores visits as 1, so the second returns 2; quote is the body fetched
        // from LocalHttp, and sum is the calculator's reply reached through api.callTool.
        executor.call("plugin_greeter_greet", """{"name":"Ada"}""").ok()
        assertEquals(
            """{"text":"Hello, Ada!","visits":2,"quote":"Carpe diem","sum":"2 + 3 = 5"}""",
            executor.call("plugin_greeter_greet", """{"name":"Ada"}""").ok(),
        )

        executor.call("extensions", """{"type":"plugin","action":"disable","plugin_id":"greeter"}""").ok()
        // Once the plugin is disabled, its tool gives an error result.
        assertTrue(executor.call("plugin_greeter_greet", """{"name":"Ada"}""").isError)
        assertTrue(executor.call("extensions", """{"type":"plugin","action":"info","plugin_id":"greeter"}""").ok().contains("Status: disabled"))
        assertEquals("Plugin 'Greeter' enabled.", executor.call("extensions", """{"type":"plugin","action":"enable","plugin_id":"greeter"}""").ok())
        // The manifest sets no version, so 1.0.0 is filled in by the manager; Tools counts the one
        // exported greet tool.
        assertEquals(
            "Greeter (greeter)\nVersion: 1.0.0\nStatus: loaded\nTools: 1\nHooks: 0\nTest plugin greeter",
            executor.call("extensions", """{"type":"plugin","action":"info","plugin_id":"greeter"}""").ok(),
        )
    }

    @Test
    fun pluginFaultsBecomeErrorsAndRecords() {
        // broken throws while main.js loads, faulty fails only when its tool runs, and loop calls
        // its own tool.
        plugin("broken", "throw new Error('bad manifest data');")
        plugin("faulty", "exports.tools = [{ name: 'run', execute: function () { return undefinedThing.x; } }];")
        plugin("loop", "exports.tools = [{ name: 'again', execute: function () { return api.callTool('plugin_loop_again', {}); } }];")
        val (executor, pluginManager) = environment()
        // A load failure leaves the plugin listed as failed with no tools and keeps the thrown
        // error's text.
        assertTrue(executor.call("extensions", """{"type":"plugin","action":"info","plugin_id":"broken"}""").ok().contains("Status: failed\nTools: 0\nHooks: 0\nError: Error: bad manifest data"))
        val failed = executor.call("plugin_faulty_run", "{}")
        // A runtime fault is reported as an error naming the tool and the JavaScript error type.
        assertTrue(failed.content, failed.isError && failed.content.startsWith("Plugin tool 'run' failed: ReferenceError"))
        // A plugin calling itself stops at the nesting limit instead of recursing forever.
        assertTrue(executor.call("plugin_loop_again", "{}").content.contains("Plugin tool call depth exceeded (5)."))
        // A disabled plugin stays disabled when the registry is reloaded.
        executor.call("extensions", """{"type":"plugin","action":"disable","plugin_id":"loop"}""").ok()
        executor.call("extensions", """{"type":"plugin","action":"reload"}""").ok()
        // After reload, broken still has no tools and loop stays disabled, leaving only the faulty
        // plugin's tool.
        assertEquals(listOf("plugin_faulty_run"), pluginManager.dynamicTools().map { it.definition.name })
    }
}
