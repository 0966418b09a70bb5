/*
 * Implements the "manage_workflows" agent tool, which creates, edits, lists, runs, inspects,
 * duplicates, exports and deletes stored workflows, and builds them from templates. Each call goes
 * through execute, which reads the "action" argument and hands the raw argument object to one
 * private handler. Node, edge and input arguments arrive as JSON strings; parseNodes, parseEdges
 * and parseInput turn them into models and silently drop malformed entries. Handlers that change a
 * workflow save it to the WorkflowStore first. Create and some edits then run the workflow once
 * through the WorkflowRunner and record that run. The top-level helpers build the built-in
 * templates.
 */
package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.state.WorkflowDefinition
import com.garlalin.agent.android.state.WorkflowEdgeDefinition
import com.garlalin.agent.android.state.WorkflowNodeDefinition
import com.garlalin.agent.android.state.WorkflowRunRecord
import com.garlalin.agent.android.state.WorkflowStore
import com.garlalin.agent.android.state.WorkflowTriggerDefinition
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** Builds a workflow whose nodes are chained one after another in list order. */
private fun sequentialTemplate(
    name: String,
    description: String,
    nodes: List<com.garlalin.agent.android.state.WorkflowNodeDefinition>,
    trigger: com.garlalin.agent.android.state.WorkflowTriggerDefinition? = null,
) = com.garlalin.agent.android.state.WorkflowDefinition(
    name = name,
    description = description,
    nodes = nodes,
    edges = nodes.zipWithNext().map { (source, target) ->
            com.garlalin.agent.android.state.WorkflowEdgeDefinition(fromNodeId = source.id, toNodeId = target.id)
        },
        trigger = trigger,
)

/**
 * Takes its id and position from the WorkflowNodeDefinition defaults, because only type, label and
 * config are passed in.
 */
internal fun templateNode(
    type: String,
    label: String,
    config: JsonObject = buildJsonObject { },
) = com.garlalin.agent.android.state.WorkflowNodeDefinition(
    type = type,
    label = label,
    config = config,
)

/**
 * Every value is stored as a JSON string primitive, so numeric settings in templates are strings
 * too. If a key is repeated, the later pair overwrites the earlier one.
 */
internal fun templateConfig(vararg entries: Pair<String, String>): JsonObject =
    buildJsonObject {
        entries.forEach { (key, value) -> put(key, kotlinx.serialization.json.JsonPrimitive(value)) }
    }

/**
 * Returns null for JSON null, and instead of throwing when the element is not a primitive, such as
 * an object or array.
 */
internal fun JsonElement.stringValue(): String? = runCatching { jsonPrimitive.contentOrNull }.getOrNull()
/**
 * Goes through the primitive's text content, so the number 12 and the string "12" both give 12.0.
 * Null receivers, JSON null, non-numeric text and objects or arrays all give null.
 */
internal fun JsonElement?.doubleOrNull(): Double? = runCatching { this?.jsonPrimitive?.content?.toDoubleOrNull() }.getOrNull()

/**
 * The store holds the workflow definitions and their run records, and the runner executes a
 * definition. The class itself keeps no workflow state between calls.
 */
class WorkflowTool(
    private val store: WorkflowStore,
    private val runner: WorkflowRunner
) : AndroidAgentTool {
    // Pretty printing shapes the export text, and also the text of nested values that parseInput
    // re-encodes.
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }

    // The action enum lists the same eleven names as the branches in execute and the text of its
    // unknown-action error, so all three must change together. Nodes, edges and input are declared
    // as strings that hold JSON, not as structured parameters.
    override val definition = ToolDefinition(
        name = "manage_workflows",
        description = "Manage automated workflows. Android executes trigger, action, condition, delay, transform, llm, http, script, loop, parallel, notify, and end nodes.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf(
                        "create",
                        "edit",
                        "list",
                        "run",
                        "delete",
                        "inspect",
                        "templates",
                        "use_template",
                        "run_with_input",
                        "duplicate",
                        "export"
                    )
                ),
                "workflow_name" to ToolProperty(type = "string", description = "Name of the workflow"),
                "workflow_id" to ToolProperty(type = "string", description = "Workflow ID"),
                "description" to ToolProperty(type = "string", description = "Workflow description"),
                "nodes" to ToolProperty(type = "string", description = "JSON array of workflow nodes"),
                "edges" to ToolProperty(type = "string", description = "JSON array of workflow edges"),
                "trigger_type" to ToolProperty(
                    type = "string",
                    description = "Trigger type: manual, schedule, event"
                ),
                "schedule" to ToolProperty(type = "string", description = "Schedule expression"),
                "template_name" to ToolProperty(type = "string", description = "Template name"),
                "input" to ToolProperty(type = "string", description = "JSON object of initial context values")
            ),
            required = listOf("action")
        )
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext
    ): ToolResult {
        // A missing action becomes the empty string, so it falls through to the unknown-action
        // error rather than failing. Only run_with_input parses "input"; a plain run always starts
        // with an empty context.
        return when (arguments.string("action").orEmpty()) {
            "create" -> create(arguments)
            "edit" -> edit(arguments)
            "list" -> list()
            "run" -> run(arguments, emptyMap())
            "run_with_input" -> run(arguments, parseInput(arguments.string("input")))
            "delete" -> delete(arguments)
            "inspect" -> inspect(arguments)
            "templates" -> listTemplates()
            "use_template" -> useTemplate(arguments)
            "duplicate" -> duplicate(arguments)
            "export" -> export(arguments)
            else -> toolError(
                "Unknown action. Valid actions: create, edit, list, run, delete, inspect, templates, use_template, run_with_input, duplicate, export"
            )
        }
    }

    // The workflow is stored before the auto-test runs, so it stays saved even when
    // autoTestResponse then returns an error.
    private suspend fun create(arguments: JsonObject): ToolResult {
        val name = arguments.string("workflow_name") ?: return toolError("Missing workflow_name")
        // parseNodes returns null for a blank or non-array value, and an empty list when every
        // element was dropped; the two cases get separate errors.
        val nodes = parseNodes(arguments.string("nodes")) ?: return toolError("Missing or invalid nodes JSON")
        if (nodes.isEmpty()) {
            return toolError("Nodes array is empty. Workflow must have at least one node.")
        }

        val finalNodes = nodes.autoLayout()
        // Edges are checked against finalNodes. A node that had no "id" in the JSON gets a random
        // UUID, so edges can only point at nodes whose ids the caller supplied.
        val parsedEdges = parseEdges(arguments.string("edges"), finalNodes)
        // Falling back to a chain covers every case where no edge survives: the argument is
        // absent, is "[]", is invalid JSON, or all its edges name unknown nodes.
        val workflow = WorkflowDefinition(
            name = name,
            description = arguments.string("description").orEmpty(),
            nodes = finalNodes,
            edges = parsedEdges.ifEmpty { finalNodes.autoSequentialEdges() },
            trigger = resolveTrigger(arguments, finalNodes)
        )
        store.upsert(workflow)
        return autoTestResponse(workflow, "created")
    }

    // Each field falls back to the stored value when its argument is missing. Passing nodes
    // replaces the whole node list; there is no per-node merge.
    private suspend fun edit(arguments: JsonObject): ToolResult {
        val workflowId = arguments.string("workflow_id") ?: return toolError("Missing workflow_id")
        val existing = store.get(workflowId) ?: return toolError("Workflow not found")
        // Nodes that are present but invalid JSON also give null here, so the stored nodes are
        // kept without any error message.
        val parsedNodes = arguments.string("nodes")?.let(::parseNodes)
        // Layout runs on the stored nodes as well, so stored nodes that all sit at the origin are
        // also spread out by an edit.
        val finalNodes = (parsedNodes ?: existing.nodes).autoLayout()
        val parsedEdges = arguments.string("edges")?.let { parseEdges(it, finalNodes) }.orEmpty()
        // Without usable edges, new nodes get chained in order; otherwise the stored edges are kept.
        val finalEdges = parsedEdges.ifEmpty {
            when {
                parsedNodes != null -> finalNodes.autoSequentialEdges()
                else -> existing.edges
            }
        }
        // When no new nodes are given, the trigger comes only from trigger_type or else stays as
        // stored, because resolveTrigger then sees an empty node list.
        val updated = existing.copy(
            name = arguments.string("workflow_name") ?: existing.name,
            description = arguments.string("description") ?: existing.description,
            nodes = finalNodes,
            edges = finalEdges,
            trigger = resolveTrigger(arguments, parsedNodes.orEmpty()) ?: existing.trigger
        )
        store.upsert(updated)
        // An edit that passed no nodes or edges argument skips the auto-test, so a rename or
        // description change does not execute the workflow.
        if (parsedNodes == null && arguments.string("edges") == null) {
            return toolSuccess("Workflow '${updated.name}' updated")
        }
        return autoTestResponse(updated, "updated")
    }

    // store.lastRun is called once per workflow inside the loop, so the store is queried once for
    // each listed item.
    private fun list(): ToolResult {
        val workflows = store.list()
        if (workflows.isEmpty()) {
            return toolSuccess("No workflows found.")
        }

        // Short localized style in the device's default zone; the run timestamp is parsed with
        // Instant.parse, so it is expected in ISO-8601 instant form.
        val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT)
            .withZone(ZoneId.systemDefault())
        return toolSuccess(
            buildString {
                appendLine("Workflows (${workflows.size}):")
                workflows.forEach { workflow ->
                    append("- ${workflow.name} (id: ${workflow.id}, ${workflow.nodes.size} nodes, ")
                    append(if (workflow.isEnabled) "enabled" else "disabled")
                    append(", trigger: ${workflow.trigger?.type ?: "manual"}")
                    append(", last run: ")
                    append(
                        store.lastRun(workflow.id)?.executedAt?.let {
                            formatter.format(Instant.parse(it))
                        } ?: "never"
                    )
                    appendLine(")")
                }
            }.trim()
        )
    }

    // Executes the stored definition as it is, with no layout or edge repair, and records the run
    // whatever the outcome.
    private suspend fun run(arguments: JsonObject, initialContext: Map<String, String>): ToolResult {
        val workflowId = arguments.string("workflow_id") ?: return toolError("Missing workflow_id")
        val workflow = store.get(workflowId) ?: return toolError("Workflow not found")
        val result = runner.execute(workflow, initialContext)
        // The run is recorded before the result is formatted, so a failed run still appears as the
        // last run in list.
        store.recordRun(
            WorkflowRunRecord(
                workflowId = workflow.id,
                success = result.success,
                output = result.output,
                errors = result.errors,
                nodesExecuted = result.nodesExecuted
            )
        )
        return formatRunResult(workflow.name, result)
    }

    private fun delete(arguments: JsonObject): ToolResult {
        val workflowId = arguments.string("workflow_id") ?: return toolError("Missing workflow_id")
        // The store signals an unknown id by returning null, which becomes the not-found error.
        store.delete(workflowId) ?: return toolError("Workflow not found")
        return toolSuccess("Workflow deleted")
    }

    // Renders a fixed text summary. Only a few well-known config keys are shown, and any other
    // config entries are left out.
    private fun inspect(arguments: JsonObject): ToolResult {
        val workflowId = arguments.string("workflow_id") ?: return toolError("Missing workflow_id")
        val workflow = store.get(workflowId) ?: return toolError("Workflow not found")

        return toolSuccess(
            buildString {
                appendLine("Name: ${workflow.name}")
                appendLine("ID: ${workflow.id}")
                appendLine("Description: ${workflow.description}")
                appendLine("Enabled: ${workflow.isEnabled}")
                appendLine("Trigger: ${workflow.trigger?.type ?: "manual"}")
                appendLine("Schedule: ${workflow.trigger?.schedule ?: "none"}")
                appendLine("Nodes (${workflow.nodes.size}):")
                workflow.nodes.forEach { node ->
                    append("  - [${node.type}] ${node.label}")
                    // Each config key is printed only when present, so a node can show several of
                    // these suffixes or none.
                    node.config.string("toolName")?.let { append(" (tool: $it)") }
                    node.config.string("conditionExpression")?.let { append(" (condition: $it)") }
                    node.config.int("delaySeconds")?.let { append(" (delay: ${it}s)") }
                    node.config.string("httpURL")?.let {
                        // GET here is a display default for when httpMethod is missing; nothing is
                        // written back to the node.
                        append(" (${node.config.string("httpMethod") ?: "GET"} $it)")
                    }
                    appendLine()
                }
                appendLine("Edges (${workflow.edges.size}):")
                workflow.edges.forEach { edge ->
                    val from = workflow.nodes.firstOrNull { it.id == edge.fromNodeId }?.label ?: "?"
                    val to = workflow.nodes.firstOrNull { it.id == edge.toNodeId }?.label ?: "?"
                    append("  - $from -> $to")
                    // Export writes a missing branch as an empty string, and blank branches are
                    // skipped here, so both cases read the same.
                    edge.conditionBranch?.takeIf { it.isNotBlank() }?.let { append(" [$it]") }
                    appendLine()
                }
            }.trim()
        )
    }

    private fun listTemplates(): ToolResult {
        return toolSuccess(
            buildString {
                appendLine("Available workflow templates:")
                // The template list is rebuilt on each call, which runs no build lambda; those run
                // only in useTemplate.
                workflowTemplates().forEach { template ->
                    appendLine("- ${template.name}: ${template.description}")
                }
            }.trim()
        )
    }

    private fun useTemplate(arguments: JsonObject): ToolResult {
        val templateName = arguments.string("template_name") ?: return toolError("Missing template_name")
        // Matching ignores case, so "api monitor" selects "API Monitor". An unknown name returns
        // every template name so the caller can retry.
        val template = workflowTemplates().firstOrNull { it.name.equals(templateName, ignoreCase = true) }
            ?: return toolError(
                "Template '$templateName' not found. Available: ${workflowTemplates().joinToString(", ") { it.name }}"
            )

        // Each use calls build again, so every workflow made from a template gets freshly created
        // node objects. Only the name is overridden, and unlike create, no auto-test runs.
        val workflow = template.build().copy(
            name = arguments.string("workflow_name") ?: template.name
        )
        store.upsert(workflow)
        return toolSuccess(
            "Created workflow '${workflow.name}' from template '${template.name}' (id: ${workflow.id})"
        )
    }

    // The copy gets a new workflow id and fresh timestamps. Its nodes, edges and trigger are taken
    // unchanged, so node and edge ids stay the same as in the source.
    private fun duplicate(arguments: JsonObject): ToolResult {
        val workflowId = arguments.string("workflow_id") ?: return toolError("Missing workflow_id")
        val source = store.get(workflowId) ?: return toolError("Workflow not found")
        val duplicated = source.copy(
            id = UUID.randomUUID().toString(),
            name = arguments.string("workflow_name") ?: "${source.name} (copy)",
            createdAt = Instant.now().toString(),
            updatedAt = Instant.now().toString()
        )
        store.upsert(duplicated)
        return toolSuccess(
            "Duplicated '${source.name}' as '${duplicated.name}' (id: ${duplicated.id})"
        )
    }

    // Writes the whole workflow as pretty-printed JSON. The trigger is not part of the payload.
    private fun export(arguments: JsonObject): ToolResult {
        val workflowId = arguments.string("workflow_id") ?: return toolError("Missing workflow_id")
        val workflow = store.get(workflowId) ?: return toolError("Workflow not found")
        val payload = buildJsonObject {
            put("id", JsonPrimitive(workflow.id))
            put("name", JsonPrimitive(workflow.name))
            put("description", JsonPrimitive(workflow.description))
            put("isEnabled", JsonPrimitive(workflow.isEnabled))
            put("createdAt", JsonPrimitive(workflow.createdAt))
            put("updatedAt", JsonPrimitive(workflow.updatedAt))
            put("nodes", buildJsonArray {
                workflow.nodes.forEach { node ->
                    add(
                        buildJsonObject {
                            put("id", JsonPrimitive(node.id))
                            put("type", JsonPrimitive(node.type))
                            put("label", JsonPrimitive(node.label))
                            // The config object is embedded as it is, so its values keep whatever
                            // JSON types they were stored with.
                            put("config", node.config)
                            put("positionX", JsonPrimitive(node.positionX))
                            put("positionY", JsonPrimitive(node.positionY))
                        }
                    )
                }
            })
            put("edges", buildJsonArray {
                workflow.edges.forEach { edge ->
                    add(
                        buildJsonObject {
                            put("id", JsonPrimitive(edge.id))
                            put("fromNodeId", JsonPrimitive(edge.fromNodeId))
                            put("toNodeId", JsonPrimitive(edge.toNodeId))
                            // Null label and branch become empty strings, so every exported edge
                            // has both keys.
                            put("label", JsonPrimitive(edge.label.orEmpty()))
                            put("conditionBranch", JsonPrimitive(edge.conditionBranch.orEmpty()))
                        }
                    )
                }
            })
        }
        return toolSuccess(json.encodeToString(JsonObject.serializer(), payload))
    }

    // The verb only fills the first line of the message. Whether the reply is a success or an
    // error depends solely on the test run, not on the save that happened before it.
    private suspend fun autoTestResponse(workflow: WorkflowDefinition, verb: String): ToolResult {
        // Runs with the default empty initial context, so any node that reads input values sees
        // none of them during the auto-test.
        val testResult = runner.execute(workflow)
        store.recordRun(
            WorkflowRunRecord(
                workflowId = workflow.id,
                success = testResult.success,
                output = testResult.output,
                errors = testResult.errors,
                nodesExecuted = testResult.nodesExecuted
            )
        )

        val body = buildString {
            appendLine(
                "Workflow '${workflow.name}' $verb with ${workflow.nodes.size} nodes and ${workflow.edges.size} edges (id: ${workflow.id})"
            )
            appendLine()
            appendLine("--- Auto-Test Results ---")
            appendLine("Status: ${if (testResult.success) "PASSED" else "FAILED"}")
            // Shows executed against total, e.g. 3/5 when the run stopped after three of five
            // nodes, or when branches skipped two of them.
            appendLine("Nodes executed: ${testResult.nodesExecuted}/${workflow.nodes.size}")
            appendLine("Output:")
            append(testResult.output)
            if (testResult.errors.isNotEmpty()) {
                appendLine()
                appendLine()
                appendLine("ERRORS:")
                append(testResult.errors.joinToString("\n"))
            }
        }
        // A failed test is reported as a tool error even though the workflow was saved.
        return if (testResult.success) {
            toolSuccess(body)
        } else {
            toolError(body)
        }
    }

    // Same layout as the auto-test message without the header. A failure becomes a tool error so
    // the caller sees the run as failed.
    private fun formatRunResult(workflowName: String, result: WorkflowExecutionResult): ToolResult {
        val body = buildString {
            appendLine("Workflow '$workflowName' ${if (result.success) "completed" else "failed"}")
            appendLine("Nodes executed: ${result.nodesExecuted}")
            append(result.output)
            if (result.errors.isNotEmpty()) {
                appendLine()
                appendLine("Errors:")
                append(result.errors.joinToString("\n"))
            }
        }
        return if (result.success) {
            toolSuccess(body)
        } else {
            toolError(body)
        }
    }

    // Returns null only when the text is blank or is not a JSON array. Elements that are not
    // objects, or that lack a string type or label, are dropped one by one.
    private fun parseNodes(raw: String?): List<WorkflowNodeDefinition>? {
        val rawArray = raw?.trim().orEmpty()
        if (rawArray.isBlank()) return null

        // runCatching turns both parse errors and a non-array root into null, so the caller cannot
        // tell them apart.
        val array = runCatching { json.parseToJsonElement(rawArray).jsonArray }.getOrNull() ?: return null
        return array.mapNotNull { element ->
            val node = runCatching { element.jsonObject }.getOrNull() ?: return@mapNotNull null
            val type = node["type"]?.stringValue() ?: return@mapNotNull null
            val label = node["label"]?.stringValue() ?: return@mapNotNull null
            // Missing id gets a random UUID. A config that is not an object becomes empty.
            // Positions that cannot be read as numbers become 0.0, which autoLayout treats as "not
            // placed".
            WorkflowNodeDefinition(
                id = node["id"]?.stringValue() ?: UUID.randomUUID().toString(),
                type = type,
                label = label,
                config = runCatching { node["config"]?.jsonObject }.getOrNull() ?: buildJsonObject {},
                positionX = node["positionX"].doubleOrNull() ?: 0.0,
                positionY = node["positionY"].doubleOrNull() ?: 0.0
            )
        }
    }

    // Never returns null; every failure leads to an empty list, which callers take as "no edges
    // given".
    private fun parseEdges(
        raw: String?,
        nodes: List<WorkflowNodeDefinition>
    ): List<WorkflowEdgeDefinition> {
        val rawArray = raw?.trim().orEmpty()
        // The literal "[]" is caught before parsing, but "[ ]" is not; it still parses to an empty
        // array and gives the same empty result.
        if (rawArray.isBlank() || rawArray == "[]") {
            return emptyList()
        }

        // Endpoints are matched against the final node list, so with edit they must name nodes in
        // the new list, or in the stored list when no new nodes were given.
        val knownNodeIds = nodes.map(WorkflowNodeDefinition::id).toSet()
        val array = runCatching { json.parseToJsonElement(rawArray).jsonArray }.getOrNull() ?: return emptyList()
        return array.mapNotNull { element ->
            val edge = runCatching { element.jsonObject }.getOrNull() ?: return@mapNotNull null
            val fromNodeId = edge["fromNodeId"]?.stringValue() ?: return@mapNotNull null
            val toNodeId = edge["toNodeId"]?.stringValue() ?: return@mapNotNull null
            // Edges pointing at unknown nodes are dropped.
            if (fromNodeId !in knownNodeIds || toNodeId !in knownNodeIds) {
                null
            } else {
                // A missing id gets a random UUID, and a missing label or branch stays null.
                WorkflowEdgeDefinition(
                    id = edge["id"]?.stringValue() ?: UUID.randomUUID().toString(),
                    fromNodeId = fromNodeId,
                    toNodeId = toNodeId,
                    label = edge["label"]?.stringValue(),
                    conditionBranch = edge["conditionBranch"]?.stringValue()
                )
            }
        }
    }

    // An explicit trigger_type argument always wins over any trigger node. In that case eventName
    // is never set, and schedule comes only from the "schedule" argument.
    private fun resolveTrigger(
        arguments: JsonObject,
        nodes: List<WorkflowNodeDefinition>
    ): WorkflowTriggerDefinition? {
        arguments.string("trigger_type")?.let { triggerType ->
            return WorkflowTriggerDefinition(
                type = triggerType,
                schedule = arguments.string("schedule")
            )
        }

        // Only the first node of type trigger is used, matched without regard to case; with none,
        // the result is null and callers fall back to the stored trigger or to none.
        val triggerNode = nodes.firstOrNull { it.type.equals("trigger", ignoreCase = true) } ?: return null
        // A missing or blank triggerType becomes "manual". For example, "" gives "manual", while
        // "schedule" is kept together with scheduleExpression as the schedule.
        return WorkflowTriggerDefinition(
            type = triggerNode.config.string("triggerType")?.ifBlank { "manual" } ?: "manual",
            schedule = triggerNode.config.string("scheduleExpression"),
            eventName = triggerNode.config.string("eventName")
        )
    }

    // Stacks the nodes vertically when none of them has a position yet.
    private fun List<WorkflowNodeDefinition>.autoLayout(): List<WorkflowNodeDefinition> {
        // A single node is left alone even if it sits at the origin, because there is nothing to
        // stack it against.
        if (size <= 1) return this
        // One node with any non-zero coordinate keeps the whole list as given, so layouts that
        // were set by hand are never partly overwritten.
        val allZero = all { it.positionX == 0.0 && it.positionY == 0.0 }
        if (!allZero) return this
        // Only Y changes: three nodes become (0,0), (0,120) and (0,240), and X stays 0.0.
        return mapIndexed { index, node ->
            node.copy(positionY = (index * 120).toDouble())
        }
    }

    // Chains the nodes in list order, so n nodes give n−1 unconditional edges; for A, B, C that is
    // A→B and B→C. This matches the edges that sequentialTemplate builds.
    private fun List<WorkflowNodeDefinition>.autoSequentialEdges(): List<WorkflowEdgeDefinition> {
        if (size < 2) return emptyList()
        return (0 until lastIndex).map { index ->
            WorkflowEdgeDefinition(
                fromNodeId = this[index].id,
                toNodeId = this[index + 1].id
            )
        }
    }

    // Invalid or non-object input gives an empty map rather than an error, so run_with_input then
    // runs with no input values.
    private fun parseInput(raw: String?): Map<String, String> {
        val rawObject = raw?.trim().orEmpty()
        if (rawObject.isBlank()) return emptyMap()
        val jsonObject = runCatching { json.parseToJsonElement(rawObject).jsonObject }.getOrNull() ?: return emptyMap()
        // Primitives keep their raw text: "x" becomes x, 5 becomes "5" and JSON null becomes
        // "null". Objects and arrays are re-encoded as pretty-printed JSON text.
        return jsonObject.mapValues { (_, value) ->
            if (value is JsonPrimitive) value.content else json.encodeToString(JsonElement.serializer(), value)
        }
    }

    private fun workflowTemplates(): List<WorkflowTemplate> {
        return listOf(
            WorkflowTemplate(
                name = "API Monitor",
                description = "Check an API endpoint and notify on failure."
            ) {
                // The backslash before each dollar sign stops Kotlin string templates, so
                // placeholders such as ${response} are stored as literal text. Each one names the
                // output key of an earlier node.
                val nodes = listOf(
                    templateNode(
                        type = "trigger",
                        label = "Every 30m",
                        config = templateConfig(
                            "triggerType" to "schedule",
                            "scheduleExpression" to "every 30m"
                        )
                    ),
                    templateNode(
                        type = "http",
                        label = "Check API",
                        config = templateConfig(
                            "httpURL" to "https://api.example.com/health",
                            "httpMethod" to "GET",
                            "httpOutputKey" to "response"
                        )
                    ),
                    templateNode(
                        type = "condition",
                        label = "Status OK?",
                        config = templateConfig("conditionExpression" to "status:200")
                    ),
                    templateNode(
                        type = "notify",
                        label = "Alert",
                        config = templateConfig(
                            "notifyType" to "push",
                            "notifyMessage" to "API is down! Response: \${response}"
                        )
                    ),
                    templateNode(type = "end", label = "Done")
                )
                // Edges are written by hand to branch at the condition node: "false" goes to the
                // notify node and "true" skips straight to the end node, which notify also
                // reaches.
                WorkflowDefinition(
                    name = "API Monitor",
                    description = "Monitors an API endpoint and alerts on failure",
                    nodes = nodes,
                    edges = listOf(
                        WorkflowEdgeDefinition(fromNodeId = nodes[0].id, toNodeId = nodes[1].id),
                        WorkflowEdgeDefinition(fromNodeId = nodes[1].id, toNodeId = nodes[2].id),
                        WorkflowEdgeDefinition(
                            fromNodeId = nodes[2].id,
                            toNodeId = nodes[3].id,
                            conditionBranch = "false"
                        ),
                        WorkflowEdgeDefinition(
                            fromNodeId = nodes[2].id,
                            toNodeId = nodes[4].id,
                            conditionBranch = "true"
                        ),
                        WorkflowEdgeDefinition(fromNodeId = nodes[3].id, toNodeId = nodes[4].id)
                    ),
                    trigger = WorkflowTriggerDefinition(type = "schedule", schedule = "every 30m")
                )
            },
            WorkflowTemplate(
                name = "Data Pipeline",
                description = "Fetch data, summarize with LLM, then notify."
            ) {
                // The trigger node sets triggerType, but sequentialTemplate is given no trigger,
                // so the stored trigger stays null; resolveTrigger is never used for templates.
                val nodes = listOf(
                    templateNode("trigger", "Start", templateConfig("triggerType" to "manual")),
                    templateNode(
                        type = "http",
                        label = "Fetch Data",
                        config = templateConfig(
                            "httpURL" to "https://api.example.com/data",
                            "httpMethod" to "GET",
                            "httpOutputKey" to "rawData"
                        )
                    ),
                    templateNode(
                        type = "llm",
                        label = "Parse & Analyze",
                        config = templateConfig(
                            "llmPrompt" to "Parse the following data and extract key insights:\n\${rawData}",
                            "llmOutputKey" to "analysis"
                        )
                    ),
                    templateNode(
                        type = "notify",
                        label = "Send Result",
                        config = templateConfig(
                            "notifyType" to "chat",
                            "notifyMessage" to "\${analysis}"
                        )
                    ),
                    templateNode("end", "Done")
                )
                // A plain chain of trigger, fetch, llm, notify and end, in list order.
                sequentialTemplate(
                    "Data Pipeline",
                    "Fetch -> LLM summarize -> notify",
                    nodes
                )
            },
            WorkflowTemplate(
                name = "Daily Report",
                description = "Daily scheduled report built from two HTTP sources."
            ) {
                // The two fetches run one after another in the chain, not in parallel, and the llm
                // prompt reads both of their output keys.
                val nodes = listOf(
                    templateNode(
                        type = "trigger",
                        label = "Daily 9:00",
                        config = templateConfig(
                            "triggerType" to "schedule",
                            "scheduleExpression" to "daily 09:00"
                        )
                    ),
                    templateNode(
                        type = "http",
                        label = "Fetch Source 1",
                        config = templateConfig(
                            "httpURL" to "https://api.example.com/metrics",
                            "httpMethod" to "GET",
                            "httpOutputKey" to "metrics"
                        )
                    ),
                    templateNode(
                        type = "http",
                        label = "Fetch Source 2",
                        config = templateConfig(
                            "httpURL" to "https://api.example.com/events",
                            "httpMethod" to "GET",
                            "httpOutputKey" to "events"
                        )
                    ),
                    templateNode(
                        type = "llm",
                        label = "Summarize",
                        config = templateConfig(
                            "llmPrompt" to "Create a concise daily report from:\nMetrics: \${metrics}\nEvents: \${events}",
                            "llmOutputKey" to "report"
                        )
                    ),
                    templateNode(
                        type = "notify",
                        label = "Send Report",
                        config = templateConfig(
                            "notifyType" to "chat",
                            "notifyMessage" to "\${report}"
                        )
                    ),
                    templateNode("end", "Done")
                )
                // Unlike the other chained templates, this one passes the schedule trigger
                // explicitly, matching its trigger node's config.
                sequentialTemplate(
                    "Daily Report",
                    "Generates and sends a daily summary report",
                    nodes,
                    WorkflowTriggerDefinition(type = "schedule", schedule = "daily 09:00")
                )
            },
            WorkflowTemplate(
                name = "Web Scraper",
                description = "Fetch a page, flatten it, summarize it, and finish."
            ) {
                // The transform node only copies the page text into "parsed" through a
                // placeholder, and the llm prompt then reads that key.
                val nodes = listOf(
                    templateNode("trigger", "Start", templateConfig("triggerType" to "manual")),
                    templateNode(
                        type = "http",
                        label = "Fetch Page",
                        config = templateConfig(
                            "httpURL" to "https://example.com",
                            "httpMethod" to "GET",
                            "httpOutputKey" to "html"
                        )
                    ),
                    templateNode(
                        type = "transform",
                        label = "Prepare Content",
                        config = templateConfig(
                            "text" to "\${html}",
                            "outputKey" to "parsed"
                        )
                    ),
                    templateNode(
                        type = "llm",
                        label = "Format",
                        config = templateConfig(
                            "llmPrompt" to "Format the following scraped content into a clean summary:\n\${parsed}",
                            "llmOutputKey" to "formatted"
                        )
                    ),
                    templateNode("end", "Done")
                )
                // The workflow description differs from the template description that
                // listTemplates shows.
                sequentialTemplate(
                    "Web Scraper",
                    "Scrape a page and summarize it on Android without JS nodes",
                    nodes
                )
            }
        )
    }
}
