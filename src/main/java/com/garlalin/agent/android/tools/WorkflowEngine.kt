/*
 * Interprets a workflow graph one node at a time: execute starts at the first trigger node, or
 * else the first node, runs it, and picks the next node from its outgoing edges or else from list
 * order. Nodes share one mutable string map, copied only for parallel branches; most read it
 * through ${key} placeholders and write their result to a chosen key and to lastResult, which is
 * how data passes between nodes. Action, script, HTTP, LLM and notify nodes call the injected
 * services. Parallel and loop nodes run their direct successors through executeSingleNode, then
 * jump to the node those successors share. The first recorded error ends the run.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.llm.LlmContentBlock
import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.runtime.ToolExecutorContract
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.state.WorkflowDefinition
import com.garlalin.agent.android.state.WorkflowEdgeDefinition
import com.garlalin.agent.android.state.WorkflowNodeDefinition
import java.time.Instant
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Runs workflows for WorkflowRunner. The tool executor, LLM service and system prompt come from
 * providers that are invoked each time a node needs them, so every call gets whatever the provider
 * returns at that moment. Without a scriptRuntime every script node fails. callFactory defaults to
 * a new OkHttpClient and is used only by HTTP nodes.
 */
class WorkflowEngine(
    private val toolExecutorProvider: () -> ToolExecutorContract,
    private val llmServiceProvider: () -> LlmService,
    private val systemPromptProvider: () -> String,
    private val notificationService: NotificationService,
    private val scriptRuntime: RhinoScriptedToolRuntime? = null,
    private val callFactory: Call.Factory = OkHttpClient()
) : WorkflowRunner {
    /**
     * prettyPrint makes the tool arguments sent by action nodes indented, multi-line JSON text;
     * the same instance parses loop input.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    /**
     * Returns a failed result as soon as any node records an error; output lines are joined by
     * newlines, with a fixed placeholder text when no node wrote any.
     */
    override suspend fun execute(
        workflow: WorkflowDefinition,
        initialContext: Map<String, String>
    ): WorkflowExecutionResult {
        // An empty workflow fails before any state is built, reporting zero nodes executed.
        if (workflow.nodes.isEmpty()) {
            return WorkflowExecutionResult(
                success = false,
                output = "Workflow has no nodes.",
                nodesExecuted = 0,
                errors = listOf("Workflow has no nodes.")
            )
        }

        // Copied so that node writes never change the caller's map. This one map is shared by
        // every node the main loop runs and by loop iterations, while parallel branches get their
        // own copies.
        val context = initialContext.toMutableMap()
        val nodeById = workflow.nodes.associateBy { it.id }
        // Edges keyed by source node, kept in declaration order; chooseNext relies on that order
        // for unlabelled condition branches and for taking the first edge.
        val outgoing = workflow.edges.groupBy { it.fromNodeId }
        // Position of each node in the list, used as the fallback successor when a node has no
        // outgoing edges. If two nodes share an id, the later one wins here and in nodeById.
        val sequentialIndex = workflow.nodes.mapIndexed { index, node -> node.id to index }.toMap()
        val output = mutableListOf<String>()
        val errors = mutableListOf<String>()
        var executed = 0
        // Guards against cycles: four steps per node, never fewer than eight.
        val guardLimit = max(workflow.nodes.size * 4, 8)
        var guard = 0

        // Starts at the first node whose type is trigger in any letter case, otherwise at the
        // first node in the list.
        var currentNodeId: String? = (workflow.nodes.firstOrNull { it.type.equals("trigger", ignoreCase = true) }?.id
            ?: workflow.nodes.first().id)

        // Each pass runs exactly one node. Example: with 3 nodes the limit is max(12, 8) = 12
        // passes, so a cycle between two nodes stops after 12 steps.
        while (currentNodeId != null && guard < guardLimit) {
            guard++
            val node = nodeById[currentNodeId]
            // An edge or start id that matches no node ends the run with an error.
            if (node == null) {
                errors += "Unknown node: $currentNodeId"
                break
            }
            // Counted before dispatch, so a node with an unknown type or one that fails still
            // counts as executed.
            executed += 1
            when (node.type.lowercase()) {
                "action", "trigger", "condition", "end" -> {
                    when (node.type.lowercase()) {
                        "action" -> {
                            // A failed action has already recorded its error, so the run ends
                            // here.
                            val ok = executeActionNode(node, context, output, errors)
                            if (!ok) {
                                currentNodeId = null
                            } else {
                                currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                            }
                        }

                        "trigger" -> {
                            // Defaults to manual when the trigger sets no triggerType or a blank
                            // one.
                            context["triggerType"] = node.config.string("triggerType").orEmpty().ifBlank { "manual" }
                            output += "[Trigger] ${node.label}"
                            currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                        }

                        "condition" -> {
                            val expression = node.config.string("conditionExpression")
                            // Stored as the text true or false so later conditions and templates
                            // can read it.
                            val result = evaluateCondition(expression, context)
                            context["lastCondition"] = result.toString()
                            output += "[Condition] ${node.label} => $result"
                            // Only here does the result pick the branch; every other node type
                            // passes true to chooseNext.
                            currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, result)
                        }

                        "end" -> {
                            output += "[End] ${node.label}"
                            // Ends the run even if the end node has outgoing edges.
                            currentNodeId = null
                        }
                    }
                }

                "notify" -> {
                    // Notify records no error, so the run moves on; only the first 240 characters
                    // reach the output.
                    val text = executeNotifyNode(node, workflow.name, context)
                    output += "[Notify] ${text.take(240)}"
                    currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                }

                "script" -> {
                    val ok = executeScriptNode(node, context, output, errors)
                    currentNodeId = if (!ok) null else chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                }

                "llm" -> {
                    val prompt = node.config.string("llmPrompt")
                    if (prompt.isNullOrBlank()) {
                        errors += "LLM node '${node.label}' is missing llmPrompt"
                        currentNodeId = null
                    } else {
                        val rendered = renderTemplate(prompt, context)
                        val model = node.config.string("llmModel")
                        // An error chunk makes runLlm throw; nothing here catches it, so it
                        // propagates out of execute instead of being added to errors.
                        val llmOutput = runLlm(rendered, model)
                        // The reply goes to llmOutputKey, defaulting to lastResult, and always to
                        // lastResult as well.
                        val outputKey = node.config.string("llmOutputKey").orEmpty().ifBlank { "lastResult" }
                        context[outputKey] = llmOutput
                        context["lastResult"] = llmOutput
                        output += "[LLM] ${node.label}: ${llmOutput.take(200)}"
                        currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                    }
                }

                "http" -> {
                    val ok = executeHttpNode(node, context, output, errors)
                    currentNodeId = if (!ok) null else chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                }

                "delay" -> {
                    // A missing value means no wait; others are clamped to 0..300, so 500 waits
                    // 300 seconds and -5 waits none.
                    val seconds = node.config.int("delaySeconds")?.coerceIn(0, 300) ?: 0
                    if (seconds > 0) delay(seconds * 1000L)
                    output += "[Delay] ${node.label} (${seconds}s)"
                    currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                }

                "transform" -> {
                    val text = renderTransform(node, context)
                    val outputKey = node.config.string("outputKey").orEmpty().ifBlank { "lastResult" }
                    context[outputKey] = text
                    context["lastResult"] = text
                    output += "[Transform] ${node.label}: ${text.take(200)}"
                    currentNodeId = chooseNext(node, outgoing, sequentialIndex, workflow.nodes, true)
                }

                "parallel" -> {
                    // Branch nodes run inside executeParallelNode, then routing skips them and
                    // goes to their common successor. Branch errors land in errors, so the check
                    // at the end of this pass stops the run even though a result came back.
                    val result = executeParallelNode(node, workflow, context, output, errors)
                    if (result != null) {
                        output += "[Parallel] ${node.label}: $result"
                        currentNodeId = chooseCompositeNext(node, workflow.edges)
                    } else {
                        currentNodeId = null
                    }
                }

                "loop" -> {
                    // Each item runs the loop's direct successors; afterwards routing skips them
                    // and goes to the node they all lead to, or ends the run when there is none.
                    val result = executeLoopNode(node, workflow, context, output, errors)
                    if (result != null) {
                        output += "[Loop] ${node.label}: $result"
                        currentNodeId = chooseCompositeNext(node, workflow.edges)
                    } else {
                        currentNodeId = null
                    }
                }

                else -> {
                    // Type names are matched case-insensitively; any other type stops the run.
                    errors += "Unknown node type '${node.type}'"
                    currentNodeId = null
                }
            }

            // Stops at the first error from any node, including errors recorded inside parallel
            // branches or loop iterations.
            if (errors.isNotEmpty()) break
        }

        // Once the counter has reached the limit an error is added, which turns the result into a
        // failure.
        if (guard >= guardLimit) {
            errors += "Workflow exceeded execution guard limit."
        }

        return WorkflowExecutionResult(
            success = errors.isEmpty(),
            output = output.joinToString("\n").ifBlank { "Workflow executed." },
            nodesExecuted = executed,
            errors = errors.toList()
        )
    }

    /**
     * Runs a named tool through the executor from toolExecutorProvider; returns false when
     * toolName is missing or blank or when the tool reports an error.
     */
    private suspend fun executeActionNode(
        node: WorkflowNodeDefinition,
        context: MutableMap<String, String>,
        output: MutableList<String>,
        errors: MutableList<String>
    ): Boolean {
        val toolName = node.config.string("toolName")
        if (toolName.isNullOrBlank()) {
            errors += "Action node '${node.label}' is missing toolName"
            return false
        }

        val rawArguments = node.config["toolArguments"]
        // String values anywhere inside toolArguments, including nested objects and arrays, get
        // ${key} substitution; a missing toolArguments sends an empty object.
        val arguments = rawArguments?.resolveJsonTemplates(context) ?: buildJsonObject { }
        // The request id is workflow_ followed by the node id, so every run of the same node uses
        // the same id.
        val result = toolExecutorProvider().execute(
            ToolCallRequest(
                id = "workflow_${node.id}",
                name = toolName,
                arguments = json.encodeToString(JsonElement.serializer(), arguments)
            )
        )
        // The tool content is stored even when the tool failed, so the failure text is what later
        // nodes see in lastResult.
        val key = node.config.string("outputKey").orEmpty().ifBlank { "lastResult" }
        context[key] = result.content
        context["lastResult"] = result.content
        output += "[Action] ${node.label} -> $toolName: ${result.content.take(200)}"

        // The output line is written before this check, so a failed action still appears in the
        // output.
        if (result.isError) {
            errors += "Action node '${node.label}' failed: ${result.content}"
            return false
        }
        return true
    }

    private suspend fun executeScriptNode(
        node: WorkflowNodeDefinition,
        context: MutableMap<String, String>,
        output: MutableList<String>,
        errors: MutableList<String>
    ): Boolean {
        // The three keys are tried in order only when the earlier one is absent; a present but
        // blank scriptCode is not replaced by the others and fails the check below.
        val scriptCode = node.config.string("scriptCode")
            ?: node.config.string("script")
            ?: node.config.string("scriptBody")
        if (scriptCode.isNullOrBlank()) {
            errors += "Script node '${node.label}' is missing scriptCode"
            return false
        }

        val runtime = scriptRuntime
        if (runtime == null) {
            errors += "Script node '${node.label}' requires a scripted runtime."
            return false
        }

        val outputKey = node.config.string("scriptOutputKey").orEmpty().ifBlank { "lastResult" }
        // Every context entry reaches the script as a JSON string property, so numbers or JSON
        // held in the context arrive as text.
        val contextArguments = buildJsonObject {
            context.forEach { (key, value) ->
                put(key, JsonPrimitive(value))
            }
        }
        // Wraps the code in a throwaway tool definition named after the node id, stamped with the
        // current time, and runs it with a default ToolExecutionContext.
        val result = runtime.execute(
            definition = ScriptedToolDefinition(
                name = "__workflow_script_${node.id}",
                description = "Workflow script node ${node.label}",
                script = scriptCode,
                createdAt = Instant.now().toString()
            ),
            arguments = contextArguments,
            context = ToolExecutionContext()
        )
        // As with actions, the result is stored before the error check, so a failing script still
        // sets lastResult.
        context[outputKey] = result.content
        context["lastResult"] = result.content
        output += "[Script] ${node.label}: ${result.content.take(200)}"

        if (result.isError) {
            errors += "Script node '${node.label}' failed: ${result.content}"
            return false
        }
        return true
    }

    private suspend fun executeHttpNode(
        node: WorkflowNodeDefinition,
        context: MutableMap<String, String>,
        output: MutableList<String>,
        errors: MutableList<String>
    ): Boolean {
        // Checked after rendering: an empty template fails here, while placeholders with no
        // matching context key stay in the URL as literal text.
        val url = renderTemplate(node.config.string("httpURL").orEmpty(), context)
        if (url.isBlank()) {
            errors += "HTTP node '${node.label}' is missing httpURL"
            return false
        }

        // Methods other than POST, PUT and DELETE, for example PATCH or HEAD, are sent as GET.
        val method = (node.config.string("httpMethod").orEmpty().ifBlank { "GET" }).uppercase()
        val requestBuilder = Request.Builder().url(url)
        // A missing or non-object httpHeaders adds no headers; each header value gets ${key}
        // substitution, and header() replaces an earlier value of the same name.
        runCatching { node.config["httpHeaders"]?.jsonObject }.getOrNull()?.forEach { (key, value) ->
            requestBuilder.header(key, renderTemplate(value.jsonPrimitive.content, context))
        }
        val rawBody = node.config.string("httpBody")
        val body = rawBody?.let { renderTemplate(it, context) }
        // POST and PUT send an empty body when httpBody is absent; DELETE sends a body only when
        // one is configured. No media type is passed, so the body carries no Content-Type of its
        // own.
        val request = when (method) {
            "POST" -> requestBuilder.post(body.orEmpty().toRequestBody()).build()
            "PUT" -> requestBuilder.put(body.orEmpty().toRequestBody()).build()
            "DELETE" -> if (body != null) requestBuilder.delete(body.toRequestBody()).build() else requestBuilder.delete().build()
            else -> requestBuilder.get().build()
        }

        // The blocking OkHttp call runs on the IO dispatcher; use closes the response, and a
        // missing body reads as empty text.
        val (statusCode, responseBody) = withContext(Dispatchers.IO) {
            callFactory.newCall(request).execute().use { response ->
                response.code to (response.body?.string().orEmpty())
            }
        }
        // status, the response key (default response) and lastResult are all written before the
        // status check, so a failed call still leaves its code and body in context.
        val outputKey = node.config.string("httpOutputKey").orEmpty().ifBlank { "response" }
        context["status"] = statusCode.toString()
        context[outputKey] = responseBody
        context["lastResult"] = responseBody
        output += "[HTTP] ${node.label}: $method $url -> $statusCode"
        // Any code outside 200..299, such as 304 or 404, fails the node.
        if (statusCode !in 200..299) {
            errors += "HTTP node '${node.label}' failed with status $statusCode"
            return false
        }
        return true
    }

    /**
     * Returns a summary text, or null after recording an error when there is nothing to iterate or
     * no successor to run.
     */
    private suspend fun executeLoopNode(
        node: WorkflowNodeDefinition,
        workflow: WorkflowDefinition,
        context: MutableMap<String, String>,
        output: MutableList<String>,
        errors: MutableList<String>
    ): String? {
        // Reads the items from loopArrayKey, defaulting to lastResult, so a loop placed after an
        // HTTP or action node iterates over that node's result.
        val configuredArrayKey = node.config.string("loopArrayKey").orEmpty().ifBlank { "lastResult" }
        val sourceValue = context[configuredArrayKey]
        val items = parseLoopItems(sourceValue)
        if (items.isEmpty()) {
            errors += "Loop node '${node.label}' found no iterable data at '$configuredArrayKey'."
            return null
        }

        val itemKey = node.config.string("loopItemKey").orEmpty().ifBlank { "item" }
        // Only direct successors of the loop run for each item, in edge order; edges to unknown
        // ids are dropped here without an error.
        val downstreamNodes = workflow.edges
            .filter { it.fromNodeId == node.id }
            .mapNotNull { edge -> workflow.nodes.find { it.id == edge.toNodeId } }
        if (downstreamNodes.isEmpty()) {
            errors += "Loop node '${node.label}' has no downstream nodes."
            return null
        }

        val results = mutableListOf<String>()
        // At most the first 50 items run. The item and its zero-based index are written to the
        // shared context before each pass, so they stay set after the loop and each iteration sees
        // what the previous one wrote.
        items.take(50).forEachIndexed { index, item ->
            context[itemKey] = item
            context["loopIndex"] = index.toString()
            // A failing successor adds to errors but does not stop the remaining items; its error
            // text becomes that entry in the summary.
            downstreamNodes.forEach { downstream ->
                val result = executeSingleNode(downstream, context, workflow, errors)
                results += "[$index] $result"
            }
        }
        // Example: two items and one successor returning a and b give "[0] a; [1] b", stored under
        // loopResults and lastResult.
        val summary = results.joinToString("; ")
        context["loopResults"] = summary
        context["lastResult"] = summary
        output += "[Loop Detail] ${node.label}: ${summary.take(240)}"
        // Example: 80 items report "50 items processed".
        return "${items.size.coerceAtMost(50)} items processed"
    }

    private suspend fun executeParallelNode(
        node: WorkflowNodeDefinition,
        workflow: WorkflowDefinition,
        context: MutableMap<String, String>,
        output: MutableList<String>,
        errors: MutableList<String>
    ): String? = coroutineScope {
        // Each outgoing edge is one branch, and a branch runs only its target node, not anything
        // after it.
        val downstreamEdges = workflow.edges.filter { it.fromNodeId == node.id }
        if (downstreamEdges.isEmpty()) {
            errors += "Parallel node '${node.label}' has no downstream branches."
            return@coroutineScope null
        }

        val results: List<String> = downstreamEdges.map { edge ->
            val targetNode = workflow.nodes.find { it.id == edge.toNodeId }
            // An edge to an unknown node records an error and contributes an empty result, keeping
            // results aligned with edge order.
            if (targetNode == null) {
                errors += "Parallel node '${node.label}' references unknown node '${edge.toNodeId}'."
                return@map async { "" }
            }
            // Each branch gets its own copy of the context, so branch writes, lastResult included,
            // are seen neither by other branches nor by the main context after the join.
            val branchContext = context.toMutableMap()
            // Branches start as concurrent coroutines in this scope; awaitAll returns their
            // results in edge order and fails with the first exception any branch throws.
            async {
                executeSingleNode(targetNode, branchContext, workflow, errors)
            }
        }.awaitAll()

        // The returned branch count also includes branches whose target node was unknown.
        output += "[Parallel] ${node.label}: ${results.joinToString(", ")}"
        "${results.size} branches completed"
    }

    /**
     * Renders the message from notifyMessage, falling back to the workflow name, and records it
     * under lastNotification and lastResult. Only notifyType push hands it to notificationService;
     * any other type just returns the message text.
     */
    private fun executeNotifyNode(
        node: WorkflowNodeDefinition,
        workflowName: String,
        context: MutableMap<String, String>
    ): String {
         val message = renderTemplate(
             node.config.string("notifyMessage").orEmpty().ifBlank { workflowName },
             context
         )
         context["lastNotification"] = message
         context["lastResult"] = message
        val notifyType = node.config.string("notifyType").orEmpty().lowercase()
        if (notifyType == "push") {
            notificationService.schedule(workflowName, message, 1)
            return "Push queued: ${message.take(160)}"
        }
        return message
    }

    /**
     * Sends the prompt as a single user message with no tools and the current system prompt, and
     * collects the streamed reply into one string; a null model is passed through to the service.
     */
    private suspend fun runLlm(prompt: String, model: String?): String {
        val builder = StringBuilder()
        llmServiceProvider().sendMessage(
            messages = listOf(
                LlmMessage(
                    role = LlmRole.USER,
                    content = listOf(LlmContentBlock.Text(text = prompt))
                )
            ),
            tools = null,
            systemPrompt = systemPromptProvider(),
            model = model
        ).collect { event ->
            when (event) {
                is LlmStreamChunk.Text -> builder.append(event.text)
                is LlmStreamChunk.ToolCall -> {
                    // Tool calls are not executed; they are written into the reply as
                    // [tool:name:arguments] text.
                    builder.append("[tool:${event.name}:${event.arguments}]")
                }
                is LlmStreamChunk.Error -> throw IllegalStateException(event.message)
                else -> Unit
            }
        }
        // Chunks other than text, tool calls and errors are ignored. Example: text chunks " Hi"
        // and " there " give "Hi there".
        return builder.toString().trim()
    }

    /**
     * transformScript is rendered as a template, not run as code; when it is absent the text key
     * is used, and with neither the source is empty.
     */
    private fun renderTransform(node: WorkflowNodeDefinition, context: Map<String, String>): String {
        val transformScript = node.config.string("transformScript")
        val source = renderTemplate(
            template = transformScript ?: node.config.string("text") ?: "",
            context = context
        )

        // Example: transformType UPPERCASE on "ok" gives "OK"; an unknown or missing type returns
        // the rendered text unchanged.
        return when (node.config.string("transformType").orEmpty().lowercase()) {
            "uppercase" -> source.uppercase()
            "lowercase" -> source.lowercase()
            "trim" -> source.trim()
            else -> source
        }
    }

    /**
     * Returns the id of the node to run next, or null to end the run. Non-condition nodes take
     * their first outgoing edge, else the next node in list order, so the last node in the list
     * with no edges ends the run.
     */
    private fun chooseNext(
        node: WorkflowNodeDefinition,
        outgoing: Map<String, List<WorkflowEdgeDefinition>>,
        sequentialIndex: Map<String, Int>,
        allNodes: List<WorkflowNodeDefinition>,
        conditionResult: Boolean
    ): String? {
        val edges = outgoing[node.id].orEmpty()
        if (node.type.equals("condition", ignoreCase = true)) {
            val branch = if (conditionResult) "true" else "false"
            // A labelled edge wins first. Example: edges [A unlabelled, B labelled true] with a
            // true result go to B.
            edges.firstOrNull { it.conditionBranch.equals(branch, ignoreCase = true) }?.let { return it.toNodeId }
            // Without a matching label, edge order decides: true takes the first edge, false the
            // second. Example: unlabelled [A, B] with a false result goes to B.
            if (edges.size >= 2) {
                return if (conditionResult) edges[0].toNodeId else edges[1].toNodeId
            }
            // With one unlabelled edge, a false result ends the run, and so does a true result on a
            // lone "false" edge. A true result follows that edge or falls through to the next node in
            // list order.
            if (!conditionResult || edges.any { it.conditionBranch.equals("false", ignoreCase = true) }) return null
        }

        edges.firstOrNull()?.toNodeId?.let { return it }
        return sequentialIndex[node.id]?.let { index -> allNodes.getOrNull(index + 1)?.id }
    }

    // Picks the first node that every branch of a composite node leads to.
    private fun chooseCompositeNext(
        node: WorkflowNodeDefinition,
        edges: List<WorkflowEdgeDefinition>
    ): String? {
        // Several edges to the same branch node count once.
        val branchIds = edges
            .filter { it.fromNodeId == node.id }
            .map { it.toNodeId }
            .distinct()
        if (branchIds.isEmpty()) return null

        // A branch with no outgoing edges gives an empty set, which leaves no candidate, so the
        // run ends after the composite node.
        val successorSets = branchIds.map { branchId ->
            edges.filter { it.fromNodeId == branchId }.map { it.toNodeId }
        }
        // Candidates keep the first branch's edge order. Example: branches A and B, with A leading
        // to C and D and B leading to D, give D; with no shared successor the result is null.
        val candidates = successorSets.first().filter { candidate ->
            successorSets.all { set -> candidate in set }
        }
        return candidates.firstOrNull()
    }

    /**
     * Evaluates a small text expression against the context; the forms are tried in a fixed order
     * and the first one that matches decides.
     */
    private fun evaluateCondition(expression: String?, context: Map<String, String>): Boolean {
        // Placeholders are replaced first, so "${k} == 1" looks up the value of k as a key name;
        // to compare k's value, write k bare.
        val rendered = renderTemplate(expression.orEmpty(), context).trim()
        if (rendered.isBlank()) return false
        // A status: prefix in any letter case compares against the status key written by HTTP
        // nodes, so "STATUS: 200" is true after a 200 response.
        if (rendered.startsWith("status:", ignoreCase = true)) {
            val value = rendered.substringAfter(':').trim()
            return context["status"] == value
        }
        // Tested in the order !=, ==, then colon, and only the first occurrence splits, so "time
        // == 10:30" compares key time with the whole text 10:30.
        if (rendered.contains("!=")) {
            val parts = rendered.split("!=", limit = 2)
            val key = parts[0].trim()
            val expected = parts[1].trim()
            // A missing key compares as empty text, so "flag !=" is true whenever flag holds
            // anything non-empty.
            return (context[key] ?: "") != expected
        }
        // Example: with count set to 3, "count == 3" is true; both sides are trimmed, but the
        // comparison is exact and case-sensitive.
        if (rendered.contains("==")) {
            val parts = rendered.split("==", limit = 2)
            val key = parts[0].trim()
            val expected = parts[1].trim()
            return (context[key] ?: "") == expected
        }
        // "key: value" is an equality check just like ==.
        if (rendered.contains(":")) {
            val parts = rendered.split(":", limit = 2)
            val key = parts[0].trim()
            val expected = parts[1].trim()
            return (context[key] ?: "") == expected
        }
        // A bare word is true only when that key holds non-blank text; a blank expression was
        // already false above.
        return (context[rendered] ?: "").isNotBlank()
    }

    /**
     * Replaces each literal ${key} whose key is in the context; placeholders with no key stay as
     * written. Replacement runs key by key over the text so far, so a value containing a
     * placeholder for a key visited later is expanded too. Example: {city: Paris} turns "In
     * ${city}" into "In Paris".
     */
    private fun renderTemplate(template: String, context: Map<String, String>): String {
        var result = template
        context.forEach { (key, value) ->
            result = result.replace("\${$key}", value)
        }
        return result
    }

    /**
     * Rebuilds the element with placeholders replaced in string values only; object keys, numbers,
     * booleans and null are kept unchanged.
     */
    private fun JsonElement.resolveJsonTemplates(context: Map<String, String>): JsonElement {
        return when (this) {
            is JsonObject -> buildJsonObject {
                entries.forEach { (key, value) ->
                    put(key, value.resolveJsonTemplates(context))
                }
            }
            is JsonArray -> buildJsonArray {
                forEach { add(it.resolveJsonTemplates(context)) }
            }
            is JsonPrimitive -> if (isString) JsonPrimitive(renderTemplate(content, context)) else this
            else -> this
        }
    }

    /**
     * Turns a context value into loop items: a JSON array yields one item per element, a JSON
     * object yields key=value items, and anything else, a lone JSON string or number included, is
     * split on commas, so a JSON string keeps its quotes.
     */
    private fun parseLoopItems(rawValue: String?): List<String> {
        val value = rawValue?.trim().orEmpty()
        if (value.isBlank()) return emptyList()
        // Example: [1,"a",{"b":2}] gives 1, a and {"b":2}; the plain text a, b,,c gives a, b and
        // c.
        val parsed = runCatching { json.parseToJsonElement(value) }.getOrNull()
        return when (parsed) {
            is JsonArray -> parsed.map { element ->
                when (element) {
                    is JsonPrimitive -> element.content
                    else -> element.toString()
                }
            }
            is JsonObject -> parsed.entries.map { (key, value) -> "$key=${(value as? JsonPrimitive)?.content ?: value}" }
            else -> value.split(",").map { it.trim() }.filter { it.isNotBlank() }
        }
    }

    /**
     * Runs one node for a loop or parallel branch without choosing a successor and returns its
     * result text, or the newest entry in errors when it fails. Output lines from the helpers go
     * to a local list and are discarded. Trigger, condition, end, parallel and loop nodes are not
     * run here; they return an explanatory text without recording an error.
     */
    internal suspend fun executeSingleNode(
        node: WorkflowNodeDefinition,
        context: MutableMap<String, String>,
        workflow: WorkflowDefinition,
        errors: MutableList<String>
    ): String {
        val localOutput = mutableListOf<String>()
        return when (node.type.lowercase()) {
            "action" -> {
                val ok = executeActionNode(node, context, localOutput, errors)
                // On failure the result is errors.lastOrNull(), the newest entry in the errors
                // list.
                if (ok) context["lastResult"].orEmpty() else errors.lastOrNull().orEmpty()
            }
            "notify" -> {
                // Sets lastResult to the returned text, which for push notifications replaces the
                // message with the Push queued text.
                executeNotifyNode(node, workflow.name, context).also {
                    context["lastResult"] = it
                }
            }
            "script" -> {
                val ok = executeScriptNode(node, context, localOutput, errors)
                if (ok) context["lastResult"].orEmpty() else errors.lastOrNull().orEmpty()
            }
            "llm" -> {
                // Unlike the main loop, a missing prompt returns the error text as the result; the
                // caller still sees the error through errors.
                val prompt = node.config.string("llmPrompt")
                if (prompt.isNullOrBlank()) {
                    errors += "LLM node '${node.label}' is missing llmPrompt"
                    errors.last()
                } else {
                    val rendered = renderTemplate(prompt, context)
                    val llmOutput = runLlm(rendered, node.config.string("llmModel"))
                    val outputKey = node.config.string("llmOutputKey").orEmpty().ifBlank { "lastResult" }
                    context[outputKey] = llmOutput
                    context["lastResult"] = llmOutput
                    llmOutput
                }
            }
            "http" -> {
                val ok = executeHttpNode(node, context, localOutput, errors)
                if (ok) context["lastResult"].orEmpty() else errors.lastOrNull().orEmpty()
            }
            "delay" -> {
                // Same clamping as the main loop; the result reports the seconds actually waited.
                val seconds = node.config.int("delaySeconds")?.coerceIn(0, 300) ?: 0
                if (seconds > 0) delay(seconds * 1000L)
                "delay:${seconds}s"
            }
            "transform" -> {
                val text = renderTransform(node, context)
                val outputKey = node.config.string("outputKey").orEmpty().ifBlank { "lastResult" }
                context[outputKey] = text
                context["lastResult"] = text
                text
            }
            else -> {
                "Unsupported node type in branch: ${node.type}"
            }
        }
    }
}
