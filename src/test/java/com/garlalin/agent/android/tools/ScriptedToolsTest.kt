/*
 * Exercises tools written in JavaScript at run time. create_tool stores a definition in
 * JsonFileScriptedToolStore. The executor's extra tools provider turns each enabled stored
 * definition into a ScriptedAndroidTool run by RhinoScriptedToolRuntime. The runtime calls back
 * into the same executor through a late-bound reference, so scripts can invoke built-in or other
 * scripted tools. A separate test runs a proactive tool through ProactiveToolManager with a
 * recording agent runtime and a controlled sleep, checking that one check's output is sent as an
 * alert into a conversation created for the tool.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.core.runtime.InMemoryConversationRepository
import com.garlalin.agent.android.state.JsonFileProactiveToolStateStore
import com.garlalin.agent.android.state.JsonFileScriptedToolStore
import com.garlalin.agent.android.state.ScriptedToolDefinition
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ScriptedToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Wired as the app environment does: scripted tools are served from the store by the extra tools provider. */
    private fun executor(): AndroidToolExecutor {
        val catalog = ToolCatalog.default()
        val store = JsonFileScriptedToolStore(tmp.newFolder("scripted-tools"))
        lateinit var executor: AndroidToolExecutor
        // callTool reads executor only when a script calls a tool, which happens after the
        // assignment below.
        val runtime = RhinoScriptedToolRuntime(rootDir = tmp.newFolder("scripted-tools-runtime"), callTool = { executor.execute(it) })
        executor = AndroidToolExecutor.withBuiltIns(
            catalog,
            listOf(CreateToolTool(store, runtime, catalog), CalculatorTool()),
            extraToolsProvider = { store.listTools().filter { it.isEnabled }.map { ScriptedAndroidTool(it, runtime) } },
        )
        return executor
    }

    /**
     * The script is pasted raw into a JSON string, so scripts given here must avoid double quotes
     * and backslashes and use single-quoted JavaScript strings; every such tool takes one
     * parameter named arg.
     */
    private fun AndroidToolExecutor.create(name: String, script: String) =
        call("create_tool", """{"action":"create","tool_name":"$name","tool_description":"$name","param_names":"arg","script":"$script"}""").ok()

    @Test
    fun createdJavaScriptToolIsTestedAndThenCalledByName() {
        val executor = executor()
        val created = executor.call(
            "create_tool",
            """{"action":"create","tool_name":"greet","tool_description":"Greets someone","param_names":"name",""" +
                """"script":"return 'Hello, ' + args.name + '!';","test_args":"{\"name\":\"Ada\"}"}""",
        ).ok()
        // With test_args, create runs the script once and reports SUCCESS followed by its return
        // value.
        assertTrue(created, created.contains("created and activated") && created.contains("SUCCESS\nHello, Ada!"))
        assertTrue("greet" in executor.definitions.map { it.name })
        assertEquals("Hello, Bob!", executor.call("greet", """{"name":"Bob"}""").ok())
    }

    @Test
    fun scriptsKeepStateInTheirSandboxAndReachOtherTools() {
        val executor = executor()
        // kv persists between calls: the first call stores 1, and the second reads it and returns
        // 2.
        executor.create("counter", "var n = Number(kv.get('n') || 0) + 1; kv.set('n', n); return n;")
        executor.call("counter", "{}").ok()
        assertEquals("2", executor.call("counter", "{}").ok())

        executor.create("files", "fs.write('notes/a.txt', 'hi'); fs.append('notes/a.txt', '!'); return fs.read(args.arg || 'notes/a.txt');")
        assertEquals("hi!", executor.call("files", "{}").ok())
        // fs paths are kept inside the tool's sandbox directory; a path climbing out with .. is
        // refused as an error.
        val escaped = executor.call("files", """{"arg":"../kv.json"}""")
        assertTrue(escaped.content, escaped.isError && escaped.content.contains("outside the tool's sandbox"))

        executor.create("calc", "return 'calc: ' + call_tool('calculator', {action: 'calculate', expression: args.arg});")
        // call_tool returns the calculator's text, which holds 14 for 2 * (3 + 4).
        assertTrue(executor.call("calc", """{"arg":"2 * (3 + 4)"}""").ok().contains("14"))
        // A tool that calls itself is stopped at the nesting limit instead of recursing forever.
        executor.create("loop", "return call_tool('loop', {});")
        // Reaching the depth limit gives a normal result, not an error.
        assertEquals("Scripted tool call depth exceeded (5).", executor.call("loop", "{}").ok())

        executor.create("broken", "throw new Error('boom');")
        val failed = executor.call("broken", "{}")
        // A thrown JavaScript error becomes an error result carrying its message.
        assertTrue(failed.content, failed.isError && failed.content.contains("boom"))
    }

    @Test
    fun proactiveCheckSendsItsAlertToTheToolsConversation() = runBlocking {
        val store = JsonFileScriptedToolStore(tmp.newFolder("tools"))
        // The tool is stored directly in proactive mode; its fixed return text becomes the alert.
        store.createTool(
            ScriptedToolDefinition(name = "price_watch", description = "Watches a price", script = "return 'Price dropped to 9.99';", createdAt = "2026-01-01T00:00:00Z", mode = "proactive"),
        )
        val repository = InMemoryConversationRepository()
        val sent = mutableListOf<Pair<String, String>>()
        // Records each sendMessage as a conversation id and text pair instead of running a model.
        val agent = object : AgentRuntimeContract {
            override val runStates = MutableStateFlow(emptyMap<String, ConversationRunState>())
            override suspend fun sendMessage(conversationId: String, text: String) = textMessage(MessageRole.USER, text).also { sent += conversationId to text }
            override suspend fun abort(conversationId: String) = Unit
        }
        // The sleep lambda passes on its first call, when sleeps is 0, and throws on its second,
        // when sleeps is 1.
        var sleeps = 0
        // scope is runBlocking's own scope, so the manager's loop runs as a child job that the
        // join below waits for.
        val manager = ProactiveToolManager(
            stateStore = JsonFileProactiveToolStateStore(tmp.newFile("proactive-tools.json")),
            scriptedToolStore = store,
            repositoryProvider = { repository },
            runtimeProvider = { agent },
            checkRunner = ProactiveToolManager.defaultCheckRunner(
                RhinoScriptedToolRuntime(rootDir = tmp.newFolder("runtime"), callTool = { error("unused") }),
            ),
            scope = this,
            // One check, then the loop is cancelled while it waits.
            sleep = { if (sleeps++ > 0) throw CancellationException() },
        )
        // getOrThrow fails the test if the tool could not be started.
        manager.start("price_watch").getOrThrow()
        // Joining every child of the runBlocking job waits until the loop ends through the
        // cancellation thrown by sleep.
        coroutineContext[Job]!!.children.forEach { it.join() }

        // The manager created exactly one conversation for this tool's alerts, and the alert went
        // to it.
        val conversation = repository.snapshotConversations().single()
        assertEquals(listOf(conversation.id to "Proactive alert from price_watch:\nPrice dropped to 9.99"), sent)
        assertTrue(manager.status("price_watch").contains("Runs: 1, alerts: 1, errors: 0"))
    }
}
