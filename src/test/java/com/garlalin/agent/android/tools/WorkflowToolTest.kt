/*
 * Exercises workflows both through the manage_workflows tool and directly on WorkflowEngine, with
 * a loopback HTTP server for http nodes and an LLM that echoes its prompt. setUp wires the engine
 * and the executor to each other through lambdas, so each one reads the other only when a workflow
 * runs. The first test creates a workflow from JSON and follows values from node to node through
 * output keys and ${key} references. The second builds definitions in code to check that
 * conditions pick their branch and that a failing node ends the run.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.TokenUsage
import com.garlalin.agent.android.core.llm.getTextFromLlmMessage
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.state.JsonFileWorkflowStore
import com.garlalin.agent.android.state.WorkflowDefinition
import com.garlalin.agent.android.state.WorkflowEdgeDefinition
import com.garlalin.agent.android.state.WorkflowNodeDefinition
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class WorkflowToolTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** "POST /hook <body>" for each request; /hook answers 201, any other path 500. */
    private val requests = mutableListOf<String>()
    /**
     * Port 0 lets the system choose a free port, which base reads back, and because the server
     * starts with the instance, each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests += "${exchange.requestMethod} ${exchange.requestURI.path} ${exchange.requestBody.readBytes().decodeToString()}"
            val (code, reply) = if (exchange.requestURI.path == "/hook") 201 to "stored" else 500 to "boom"
            // The reply is ASCII, so its character count equals the byte count sent as the content
            // length.
            exchange.sendResponseHeaders(code, reply.length.toLong())
            exchange.responseBody.use { it.write(reply.toByteArray()) }
        }
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    /** Answers every prompt with "Echo: <prompt>", streamed in two chunks. */
    private val llm = object : LlmService {
        override val id = "echo"
        override val displayName = "Echo"
        override val supportsStreaming = true
        override val supportsToolCalls = false
        override val maxContextTokens = 8_000
        // The reply is Echo: followed by the text of the last message only, and the system prompt
        // and tools are ignored.
        override fun sendMessage(messages: List<LlmMessage>, tools: List<ToolDefinition>?, systemPrompt: String, model: String?, thinking: Map<String, Any>?): Flow<LlmStreamChunk> =
            flowOf(LlmStreamChunk.Text("Echo: "), LlmStreamChunk.Text(getTextFromLlmMessage(messages.last())), LlmStreamChunk.Done(TokenUsage()))
        override suspend fun validateConnection() = true
    }

    private lateinit var executor: AndroidToolExecutor
    private lateinit var engine: WorkflowEngine

    /** Wired as the app environment does: action nodes and scripts' call_tool go through the executor. */
    @Before
    fun setUp() {
        // A script's call_tool goes through executor, which is assigned later in this method, but
        // the lambda reads it only when a script runs.
        val scripts = RhinoScriptedToolRuntime(rootDir = tmp.newFolder("scripts"), callTool = { executor.execute(it) })
        // The first two lambdas defer fetching the executor and the LLM, which lets the engine
        // exist before the executor that contains it.
        engine = WorkflowEngine({ executor }, { llm }, { "You run workflows." }, NoOpNotificationService(), scripts)
        val store = JsonFileWorkflowStore(tmp.newFile("workflows.json"))
        // Only the calculator and the workflow tool are registered, so an action node naming any
        // other tool fails.
        executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(CalculatorTool(), WorkflowTool(store, engine)))
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * Every value becomes a JSON string, so the nodes array is passed as JSON text inside a
     * string.
     */
    private fun args(vararg pairs: Pair<String, String>) = JsonObject(pairs.associate { it.first to JsonPrimitive(it.second) }).toString()

    /**
     * The backslash stops Kotlin's string templating, so this yields the literal ${key} reference
     * that the workflow resolves.
     */
    private fun ref(key: String) = "\${$key}"

    @Test
    fun createdWorkflowRunsToolScriptTransformLlmAndHttpNodesInOrder() {
        // A node without an id (null) gets its own.
        val nodes = """[
            {"id":null,"type":"trigger","label":"Start"},
            {"id":"calc","type":"action","label":"Multiply","config":{"toolName":"calculator","toolArguments":{"action":"calculate","expression":"6 * 7"},"outputKey":"answer"}},
            {"id":"double","type":"script","label":"Double","config":{"scriptCode":"return Number(args.answer.split(' = ')[1]) * 2;","scriptOutputKey":"doubled"}},
            {"id":"shout","type":"transform","label":"Shout","config":{"text":"result ${ref("answer")}, doubled ${ref("doubled")}","transformType":"uppercase","outputKey":"loud"}},
            {"id":"ask","type":"llm","label":"Ask","config":{"llmPrompt":"Repeat: ${ref("loud")}","llmOutputKey":"reply"}},
            {"id":"post","type":"http","label":"Post","config":{"httpURL":"$base/hook","httpMethod":"POST","httpBody":"${ref("reply")}"}},
            {"id":"check","type":"condition","label":"Stored?","config":{"conditionExpression":"status:201"}},
            {"id":null,"type":"end","label":"Done"}
        ]"""
        // Creating the workflow also runs it once, since its report already shows the passed
        // status and the condition and end nodes.
        val created = executor.call("manage_workflows", args("action" to "create", "workflow_name" to "Relay", "nodes" to nodes)).ok()
        assertTrue(created, "Status: PASSED" in created && "[Condition] Stored? => true" in created && "[End] Done" in created)
        // The id is read from the create report as lowercase hex digits and dashes.
        val id = Regex("id: ([0-9a-f-]+)").find(created)!!.groupValues[1]
        // All eight nodes run, including the two created without an id.
        assertTrue(executor.call("manage_workflows", args("action" to "run", "workflow_id" to id)).ok().contains("Nodes executed: 8"))
        // The calculator gives 6 * 7 = 42, the script splits at " = " and doubles 42 to 84, the
        // transform uppercases the text, the LLM echoes the Repeat prompt, and the http node posts
        // that echo to /hook, whose 201 makes status:201 true; one POST comes from create and one
        // from run.
        assertEquals(List(2) { "POST /hook Echo: Repeat: RESULT 6 * 7 = 42, DOUBLED 84" }, requests)
    }

    /**
     * The label repeats the id, and every config value is a JSON string.
     */
    private fun node(id: String, type: String, vararg config: Pair<String, String>) =
        WorkflowNodeDefinition(id = id, type = type, label = id, config = JsonObject(config.associate { it.first to JsonPrimitive(it.second) }))

    /**
     * Runs the definition directly on the engine, bypassing manage_workflows and the store, and
     * input supplies the values that conditions read.
     */
    private fun run(nodes: List<WorkflowNodeDefinition>, vararg edges: WorkflowEdgeDefinition, input: Map<String, String> = emptyMap()) =
        runBlocking { engine.execute(WorkflowDefinition(name = "w", nodes = nodes, edges = edges.toList()), input) }

    @Test
    fun conditionsPickTheirBranchAndAFailingNodeStopsTheRun() {
        val branches = listOf(
            node("mode", "condition", "conditionExpression" to "mode!=fast"),
            node("slow", "transform", "text" to "slow path"),
            node("fast", "transform", "text" to "fast path"),
            node("end", "end"),
        )
        val edges = arrayOf(
            WorkflowEdgeDefinition(fromNodeId = "mode", toNodeId = "fast", conditionBranch = "false"),
            WorkflowEdgeDefinition(fromNodeId = "mode", toNodeId = "slow", conditionBranch = "true"),
            WorkflowEdgeDefinition(fromNodeId = "slow", toNodeId = "end"),
            WorkflowEdgeDefinition(fromNodeId = "fast", toNodeId = "end"),
        )
        // mode=fast makes mode!=fast false, so only the edge marked false is followed.
        val fast = run(branches, *edges, input = mapOf("mode" to "fast")).output
        assertTrue(fast, "fast path" in fast && "slow path" !in fast)
        // Any other value, such as walk, makes the condition true.
        val slow = run(branches, *edges, input = mapOf("mode" to "walk")).output
        assertTrue(slow, "slow path" in slow && "fast path" !in slow)

        // A false condition with a single unlabelled edge ends the run without an error.
        val gated = listOf(node("ready", "condition", "conditionExpression" to "ready"), node("go", "transform", "text" to "went"))
        // Without input, ready is not set, so the condition is false and only one node runs.
        val stopped = run(gated, WorkflowEdgeDefinition(fromNodeId = "ready", toNodeId = "go"))
        assertTrue(stopped.success && stopped.nodesExecuted == 1)
        // With ready set to yes, the bare condition is true, so go runs as well.
        assertEquals(2, run(gated, WorkflowEdgeDefinition(fromNodeId = "ready", toNodeId = "go"), input = mapOf("ready" to "yes")).nodesExecuted)

        // No edges are given, and the failing action ends the run before the after node.
        val failedTool = run(listOf(node("a", "action", "toolName" to "no_such_tool"), node("after", "transform", "text" to "after")))
        assertFalse(failedTool.success)
        assertEquals(1, failedTool.nodesExecuted)
        assertTrue(failedTool.errors.single(), "Unknown tool: no_such_tool" in failedTool.errors.single())

        // No httpMethod is set, and the 500 from /broken is reported with the node id and the
        // status code.
        val failedHttp = run(listOf(node("h", "http", "httpURL" to "$base/broken"), node("after", "transform", "text" to "after")))
        assertEquals(listOf("HTTP node 'h' failed with status 500"), failedHttp.errors)
        assertEquals(1, failedHttp.nodesExecuted)
    }
}
