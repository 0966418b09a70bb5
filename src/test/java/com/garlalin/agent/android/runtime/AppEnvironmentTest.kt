/*
 * Builds the full app graph through AppEnvironment.initialize on a Robolectric application and
 * checks it end to end. The checks cover extensions loaded from files, chat turns held for
 * approval under a live notification, hooks, heartbeat cleanup, denial, summaries, evolution and
 * thinking parameters in provider requests. initializeFresh must come first in each test: it
 * cancels the previous graph's background jobs and clears the initialized flag so initialize
 * builds again. Its setup block runs before initialize, so files written there are read at start.
 * Tests then poll with waitUntil for background results and read state back through
 * AppEnvironment.
 */
package com.garlalin.agent.android.runtime

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.JsonFileExtensionsStore
import com.garlalin.agent.android.state.JsonFileScriptedToolStore
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.tools.LocalHttp
import com.garlalin.agent.android.tools.call
import com.garlalin.agent.android.tools.ok
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.ProxySelector
import java.net.SocketAddress
import java.net.URI
import java.util.Base64
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.LlmStandIn
import standin.McpStandIn

/**
 * AppEnvironment.initialize as MainActivity calls it. The object outlives a test (Robolectric keeps
 * the classloader), so each test cancels the previous graph's background work and builds it anew
 * for its own application and files dir.
 */
@RunWith(RobolectricTestRunner::class)
class AppEnvironmentTest {
    /**
     * Robolectric's application, whose filesDir is where initialize reads and writes.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun initializeFresh(before: () -> Unit = {}) {
        // AppEnvironment's private static fields are reached by reflection because the object
        // keeps them across tests.
        val fields = AppEnvironment::class.java
        (fields.getDeclaredField("environmentScope").apply { isAccessible = true }.get(null) as CoroutineScope)
            .coroutineContext.cancelChildren()
        // Without clearing initialized, initialize returns early and keeps the previous test's
        // graph, as the second call in the first test shows.
        fields.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        // The setup block runs before initialize, so anything it writes is read during start.
        before()
        AppEnvironment.initialize(app.filesDir, app)
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        // Polls every 50 ms for up to 20 s. After that, check fails with an IllegalStateException
        // naming what was awaited.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * Same shape as the provider-factory test's token: three Base64url parts, with an exp one hour
     * past now.
     */
    private val token = Base64.getUrlEncoder().withoutPadding().let { enc ->
        enc.encodeToString("{}".toByteArray()) + "." +
            enc.encodeToString("""{"exp":${System.currentTimeMillis() / 1000 + 3600}}""".toByteArray()) + ".sig"
    }

    /** The default provider (the hosted proxy) pointed at the LLM stand-in through the custom server URL. */
    private fun useStandIn(server: LlmStandIn) =
        AppEnvironment.settingsStore.update { it.copy(authToken = token, customServerUrl = server.baseUrl() + "/") }

    /** A calculator call that an approval rule holds (its arguments never match the rule's hash). */
    private fun sendHeldCalculatorCall(title: String): String = runBlocking {
        AppEnvironment.approvalManager.addAutoApproveRule("calculator", AutoApproveCondition.SameArguments("other"))
        val chat = AppEnvironment.repository.createConversation(Conversation(title = title))
        // The calculator call is written into the user message. The reply helper below looks for
        // the assistant message carrying its result.
        AppEnvironment.runtime.sendMessage(chat.id, """tool: calculator {"action":"calculate","expression":"6 * 7"}""")
        chat.id
    }

    /**
     * Picks the latest assistant message whose text starts with Tool result:, or null until one
     * exists, so it works as a waitUntil condition.
     */
    private fun reply(chatId: String): String? = AppEnvironment.repository.getConversation(chatId)!!.sortedMessages
        .lastOrNull { it.role == MessageRole.ASSISTANT && it.textContent.startsWith("Tool result:") }?.textContent

    /**
     * Read through Robolectric's shadow of NotificationManager, which lists the notifications
     * currently posted.
     */
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    @Test
    fun initializeBuildsTheGraphAndServesMcpPluginAndScriptedTools() = McpStandIn.start(0, null).use { mcp ->
        initializeFresh {
            // The setup writes an MCP server entry, a plugin folder with manifest and main.js, and
            // a scripted tool, all before initialize, so all three are loaded at start.
            JsonFileExtensionsStore(File(app.filesDir, "data/extensions.json")).upsertMcpServer(AndroidMcpServerConfig("calc", mcp.baseUrl()))
            File(app.filesDir, "plugins/greeter").apply { mkdirs() }.run {
                resolve("manifest.json").writeText("""{"id":"greeter","name":"Greeter","description":"Greets"}""")
                resolve("main.js").writeText(
                    """exports.tools = [{ name: "greet", description: "Greets someone",
                      parameters: { properties: { name: { type: "string", description: "Who" } }, required: ["name"] },
                      execute: function (args) { return "Hello, " + args.name + "!"; } }];""",
                )
            }
            JsonFileScriptedToolStore(File(app.filesDir, "data/scripted-tools")).createTool(
                ScriptedToolDefinition(name = "shout", description = "Shouts", parameterNames = listOf("text"),
                    script = "return args.text.toUpperCase();", createdAt = "2026-01-01T00:00:00Z"),
            )
        }
        val repository = AppEnvironment.repository
        // A fresh graph holds one conversation, titled New Chat.
        assertEquals(listOf("New Chat"), repository.snapshotConversations().map { it.title })
        // The alias properties return the same objects.
        assertSame(repository, AppEnvironment.conversationRepository)
        assertSame(AppEnvironment.runtime, AppEnvironment.agentRuntime)
        // With no saved settings, the active provider is proxy-default.
        assertEquals("proxy-default", AppEnvironment.settingsStore.snapshot().activeProviderId)
        assertTrue(AppEnvironment.listScriptedTools().any { it.name == "shout" })
        // Once initialized is set, a second initialize changes nothing, even with another
        // directory.
        AppEnvironment.initialize(File(app.filesDir, "other"), app)
        assertSame(repository, AppEnvironment.repository)

        val executor = AppEnvironment.toolExecutorBacking
        // MCP and plugin tools load in the background, so their names are polled for. The scripted
        // tool is already present.
        waitUntil("the persisted MCP server's tools") { executor.definitions.any { it.name == "mcp_calc_add" } }
        // The persisted server's tools are named mcp_, then its name calc, then the tool name.
        assertEquals("2 + 3 = 5", executor.call("mcp_calc_add", """{"a":2,"b":3}""").ok())
        // Plugin tools are named plugin_, then the manifest id, then the tool's name.
        waitUntil("the plugin's tool") { executor.definitions.any { it.name == "plugin_greeter_greet" } }
        assertEquals("Hello, Ada!", executor.call("plugin_greeter_greet", """{"name":"Ada"}""").ok())
        assertTrue(executor.definitions.any { it.name == "shout" })
        // The script upper-cases its text argument.
        assertEquals("LOUD", executor.call("shout", """{"text":"loud"}""").ok())
    }

    @Test
    fun chatTurnWaitsForApprovalUnderALiveStatusAndIsSummarised() = LlmStandIn.start(0, token, null).use { server ->
        initializeFresh()
        useStandIn(server)
        val chatId = sendHeldCalculatorCall("Sums")

        // The held call becomes a single pending approval request for calculator.
        waitUntil("the approval request") { AppEnvironment.approvalManager.getPendingRequests().isNotEmpty() }
        val request = AppEnvironment.approvalManager.getPendingRequests().single()
        assertEquals("calculator", request.toolName)
        // The status is posted as "Thinking" and then updated in place once the tool runs; under
        // load the update can land after the approval request, so wait for the running status.
        waitUntil("the live status") {
            notifications.singleOrNull()?.extras?.getString(Notification.EXTRA_TEXT) == "Running calculator"
        }
        val shown = notifications.single()
        assertEquals("Sums", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Running calculator", shown.extras.getString(Notification.EXTRA_TEXT))
        // The status notification is flagged as ongoing.
        assertTrue(shown.flags and Notification.FLAG_ONGOING_EVENT != 0)

        // Approving lets the tool run. The reply then carries 6 * 7 = 42, and the status
        // notification is removed.
        AppEnvironment.approvalManager.approve(request.id)
        waitUntil("the reply") { reply(chatId) != null }
        assertTrue(reply(chatId)!!, reply(chatId)!!.contains("6 * 7 = 42"))
        waitUntil("the live status to end") { notifications.isEmpty() }

        // Summarising stores a memory tagged with conversation_summary and the chat id. Its
        // content starts with the title and a count of 4 messages.
        runBlocking { AppEnvironment.conversationSummarizer.summarizeIfNeeded(AppEnvironment.repository.getConversation(chatId)!!) }
        val summary = AppEnvironment.memoryStore.list().single { "conversation_summary" in it.tags }
        assertEquals(listOf("conversation_summary", chatId), summary.tags)
        assertTrue(summary.content, summary.content.startsWith("Conversation 'Sums' (4 messages): "))
    }

    @Test
    fun heartbeatLinkContextDeniedToolAndUnpaidEvolution() = LlmStandIn.start(0, token, null).use { server ->
        val staleRunId = "stale-run"
        initializeFresh {
            // Heartbeat is switched on in the settings file before initialize reads it.
            JsonFileAppSettingsStore(File(app.filesDir, "settings/app-settings.json"))
                .update { it.copy(agentConfig = it.agentConfig.copy(enableHeartbeat = true)) }
            // Writes a run into the runtime_infra preferences before the graph is built.
            SubagentRegistry(app.getSharedPreferences("runtime_infra", Context.MODE_PRIVATE)).run {
                spawn(id = staleRunId, parentAgentId = "default", agentId = "helper", task = "old")
                complete(staleRunId, "done", 1)
                // Backdates the completion by two days (2 * 86,400,000 ms) and marks the
                // announcement processed, the state the heartbeat's cleanup drops.
                getRun(staleRunId)!!.completedAtMs = System.currentTimeMillis() - 2 * 86_400_000L
                markAnnounceProcessed(staleRunId)
            }
        }
        // The first heartbeat runs at start: its cleanup task drops the announced run finished two days ago.
        waitUntil("the heartbeat's cleanup") { AppEnvironment.subagentRegistry.getRun(staleRunId) == null }

        // A link in the user message: the page (served here through a proxy, the fetcher refuses
        // local addresses) is added to the turn's prompt by the link-understanding hook.
        LocalHttp { line, _ -> if (line == "GET http://203.0.113.10/article") 200 to "<html><title>Tides</title><p>High tide at 6:40.</p></html>" else null }.use { page ->
            val previous = ProxySelector.getDefault()
            // Routes every URI through the local server as an HTTP proxy, so fetching the
            // article's address reaches it. The previous selector is put back in finally.
            ProxySelector.setDefault(object : ProxySelector() {
                override fun select(uri: URI) = listOf(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", URI(page.url).port)))
                override fun connectFailed(uri: URI, sa: SocketAddress, e: java.io.IOException) = Unit
            })
            try {
                val prompt = runBlocking {
                    // runMessageReceivedHooks returns a triple whose third part is the system
                    // prompt after the hooks ran.
                    AppEnvironment.hookRunner.runMessageReceivedHooks("default", "c1", "Read http://203.0.113.10/article", "Be brief.")
                }.third
                // The page's title and text are appended inside link_context tags, after the given
                // system prompt and a blank line.
                assertEquals("Be brief.\n\n<link_context>\nLink: http://203.0.113.10/article\n[Tides] Tides High tide at 6:40.\n</link_context>", prompt)
            } finally {
                ProxySelector.setDefault(previous)
            }
        }

        useStandIn(server)
        val chatId = sendHeldCalculatorCall("Denied")
        waitUntil("the approval request") { AppEnvironment.approvalManager.getPendingRequests().isNotEmpty() }
        // Denying the request ends the turn with a not-approved tool result instead of running the
        // calculator.
        AppEnvironment.approvalManager.deny(AppEnvironment.approvalManager.getPendingRequests().single().id)
        waitUntil("the reply") { reply(chatId) != null }
        assertEquals("Tool result: Tool call 'calculator' was not approved.", reply(chatId))

        val evolution = AppEnvironment.evolutionEngine
        // runCycleNow ends as FAILED and leaves no history entry.
        runBlocking { evolution.runCycleNow() }
        assertEquals(EvolutionCycleStatus.FAILED, evolution.cycleStatus)
        assertNull(evolution.snapshotHistory().firstOrNull())
    }

    @Test
    fun chatThinkingLevelGoesIntoTheActiveProvidersRequest() = LocalHttp { _, _ -> 200 to "" }.use { llm ->
        initializeFresh()
        AppEnvironment.settingsStore.run {
            // Every provider's base URL points at the local server, which answers 200 with an
            // empty body and collects each request in llm.requests.
            update { s -> s.copy(providers = s.providers.map { it.copy(baseUrl = llm.url) }) }
            listOf("anthropic-default", "openai-default").forEach { saveProviderKey(it, "key") }
            setActiveProvider("anthropic-default")
        }
        // Each turn gets its own conversation, level and unique message text, so its request can
        // be found among all earlier ones. The list is read while holding its lock.
        fun requestOfTurn(level: ThinkingLevel, model: String? = null): String = runBlocking {
            val chat = AppEnvironment.repository.createConversation(Conversation(title = level.name, modelOverride = model))
            AppEnvironment.thinkingLevelManager.setLevel(level, chat.id)
            AppEnvironment.runtime.sendMessage(chat.id, "ask at $level $model")
            waitUntil("the request") { synchronized(llm.requests) { llm.requests.any { "ask at $level $model" in it } } }
            synchronized(llm.requests) { llm.requests.first { "ask at $level $model" in it } }
        }
        // The budget is added to max_tokens, which must exceed it; OFF sends no "thinking" key.
        assertTrue(requestOfTurn(ThinkingLevel.HIGH).contains(""""max_tokens":18432,"stream":true,"thinking":{"type":"enabled","budget_tokens":10240}"""))
        assertTrue(requestOfTurn(ThinkingLevel.OFF).contains(""""max_tokens":8192,"stream":true,"system""""))
        AppEnvironment.settingsStore.setActiveProvider("openai-default")
        // On the other keyed provider, with the chat's model override, HIGH becomes
        // reasoning_effort high.
        assertTrue(requestOfTurn(ThinkingLevel.HIGH, "o3-mini").contains(""""reasoning_effort":"high""""))
    }
}
