/*
 * Keeps workflow definitions and their run records in memory and mirrors them to a single JSON
 * file. State is read once, when the store is constructed. Every public method locks on the store
 * instance, and each mutation rewrites the whole file through persist. Encoding and decoding build
 * JsonObject trees by hand, so decoders skip entries that lack required fields and fill defaults
 * for optional ones, instead of failing the whole load. Lists are returned newest-first by their
 * timestamps.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.tools.string
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileWorkflowStore(
    private val file: File,
) : WorkflowStore {
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * Property initializers run in declaration order, and loadState reads json, so json must stay
     * declared above this line or it would still be uninitialized when loading runs.
     */
    private val state: MutableWorkflowState = loadState()

    override fun list(): List<WorkflowDefinition> = synchronized(this) {
        // updatedAt must be an ISO-8601 instant string, because Instant.parse throws on anything
        // else and that exception reaches the caller.
        state.workflows.sortedByDescending { Instant.parse(it.updatedAt) }
    }

    override fun get(idOrPrefix: String): WorkflowDefinition? = synchronized(this) {
        resolve(idOrPrefix)
    }

    override fun upsert(workflow: WorkflowDefinition) {
        synchronized(this) {
            // Workflows are matched by exact id only, so a workflow with a new id is appended
            // rather than merged.
            val existingIndex = state.workflows.indexOfFirst { it.id == workflow.id }
            val now = Instant.now().toString()
            // The caller's updatedAt is always replaced with the current time, and createdAt is
            // kept as given. An explicit trigger is kept; a null one is derived from the nodes and
            // may itself stay null.
            val persisted = workflow.copy(
                trigger = workflow.trigger ?: deriveTrigger(workflow.nodes),
                updatedAt = now,
            )
            if (existingIndex >= 0) {
                state.workflows[existingIndex] = persisted
            } else {
                state.workflows += persisted
            }
            // The file write happens inside the lock, so concurrent mutations reach the disk one
            // after another in the same order they changed memory.
            persist()
        }
    }

    override fun delete(idOrPrefix: String): WorkflowDefinition? = synchronized(this) {
        // Prefix matching applies here too. With no workflow whose id is exactly "ab",
        // delete("ab") removes the first id that starts with "ab", such as "AB12".
        val target = resolve(idOrPrefix) ?: return null
        state.workflows.removeAll { it.id == target.id }
        // Runs of the deleted workflow are dropped in the same write, so no run records stay
        // behind for a missing workflow.
        state.runs.removeAll { it.workflowId == target.id }
        persist()
        target
    }

    override fun recordRun(record: WorkflowRunRecord) {
        synchronized(this) {
            state.runs += record
            persist()
        }
    }

    /**
     * Unlike get and delete, this takes an exact workflow id with no prefix matching. It returns
     * null when the workflow has no runs.
     */
    override fun lastRun(workflowId: String): WorkflowRunRecord? = synchronized(this) {
        state.runs
            .filter { it.workflowId == workflowId }
            .maxByOrNull { Instant.parse(it.executedAt) }
    }

    override fun runs(workflowId: String): List<WorkflowRunRecord> = synchronized(this) {
        state.runs
            .filter { it.workflowId == workflowId }
            .sortedByDescending { Instant.parse(it.executedAt) }
    }

    // Exact id match wins; otherwise the first case-insensitive prefix match.
    private fun resolve(idOrPrefix: String): WorkflowDefinition? {
        // If the query is empty after trimming, startsWith("") is true for every id, so the first
        // workflow in stored order is returned.
        val query = idOrPrefix.trim()
        return state.workflows.firstOrNull { it.id == query }
            ?: state.workflows.firstOrNull { it.id.startsWith(query, ignoreCase = true) }
    }

    private fun deriveTrigger(nodes: List<WorkflowNodeDefinition>): WorkflowTriggerDefinition? {
        // Only the first node whose type equals "trigger", ignoring case, is used. Without such a
        // node the workflow keeps a null trigger.
        val triggerNode = nodes.firstOrNull { it.type.equals("trigger", ignoreCase = true) } ?: return null
        return WorkflowTriggerDefinition(
            type = triggerNode.config.string("triggerType").orEmpty().ifBlank { "manual" },
            schedule = triggerNode.config.string("scheduleExpression"),
            eventName = triggerNode.config.string("eventName"),
        )
    }

    private fun loadState(): MutableWorkflowState {
        // With no file yet, the store starts empty, and nothing is written until the first
        // mutation.
        if (!file.exists()) return MutableWorkflowState()
        // Any failure while reading or parsing, such as invalid JSON, a non-object root, or a
        // non-array "workflows", gives an empty state. The next mutation then rewrites the file
        // from that state.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            MutableWorkflowState(
                workflows = root["workflows"]?.jsonArray
                    ?.mapNotNull(::decodeWorkflow)
                    ?.toMutableList()
                    ?: mutableListOf(),
                runs = root["runs"]?.jsonArray
                    ?.mapNotNull(::decodeRun)
                    ?.toMutableList()
                    ?: mutableListOf(),
            )
        }.getOrElse { MutableWorkflowState() }
    }

    private fun persist() {
        // Creates missing parent directories so the first write also succeeds in a fresh location.
        file.parentFile?.mkdirs()
        val payload = buildJsonObject {
            put(
                "workflows",
                buildJsonArray {
                    // Order on disk does not affect reads, because list and runs sort again on
                    // every call.
                    state.workflows.sortedByDescending { Instant.parse(it.updatedAt) }.forEach { add(encodeWorkflow(it)) }
                },
            )
            put(
                "runs",
                buildJsonArray {
                    state.runs.sortedByDescending { Instant.parse(it.executedAt) }.forEach { add(encodeRun(it)) }
                },
            )
        }
        // writeText replaces the entire file contents on each call.
        file.writeText(json.encodeToString(JsonObject.serializer(), payload))
    }

    private fun encodeWorkflow(workflow: WorkflowDefinition): JsonObject {
        return buildJsonObject {
            put("id", JsonPrimitive(workflow.id))
            put("name", JsonPrimitive(workflow.name))
            put("description", JsonPrimitive(workflow.description))
            put("isEnabled", JsonPrimitive(workflow.isEnabled))
            put("createdAt", JsonPrimitive(workflow.createdAt))
            put("updatedAt", JsonPrimitive(workflow.updatedAt))
            put(
                "nodes",
                buildJsonArray {
                    workflow.nodes.forEach { node ->
                        add(
                            buildJsonObject {
                                put("id", JsonPrimitive(node.id))
                                put("type", JsonPrimitive(node.type))
                                put("label", JsonPrimitive(node.label))
                                put("config", node.config)
                                put("positionX", JsonPrimitive(node.positionX))
                                put("positionY", JsonPrimitive(node.positionY))
                            },
                        )
                    }
                },
            )
            put(
                "edges",
                buildJsonArray {
                    workflow.edges.forEach { edge ->
                        add(
                            buildJsonObject {
                                put("id", JsonPrimitive(edge.id))
                                put("fromNodeId", JsonPrimitive(edge.fromNodeId))
                                put("toNodeId", JsonPrimitive(edge.toNodeId))
                                // A null label is written as "", so after a reload it comes back
                                // as the empty string rather than null. conditionBranch is handled
                                // the same way.
                                put("label", JsonPrimitive(edge.label.orEmpty()))
                                put("conditionBranch", JsonPrimitive(edge.conditionBranch.orEmpty()))
                            },
                        )
                    }
                },
            )
            // The "trigger" key is left out entirely when the workflow has no trigger.
            workflow.trigger?.let { trigger ->
                put(
                    "trigger",
                    buildJsonObject {
                        put("type", JsonPrimitive(trigger.type))
                        // As with edge labels, a null schedule or eventName is saved as "" and
                        // reloads as "".
                        put("schedule", JsonPrimitive(trigger.schedule.orEmpty()))
                        put("eventName", JsonPrimitive(trigger.eventName.orEmpty()))
                    },
                )
            }
        }
    }

    private fun decodeWorkflow(element: JsonElement): WorkflowDefinition? {
        // Elements that are not objects are skipped, and mapNotNull in loadState drops the
        // resulting null.
        val obj = runCatching { element.jsonObject }.getOrNull() ?: return null
        // id and name are required; without either, the whole workflow is discarded.
        val id = obj["id"].stringOrNull() ?: return null
        val name = obj["name"].stringOrNull() ?: return null
        val description = obj["description"].stringOrNull().orEmpty()
        val nodes = obj["nodes"]?.jsonArray?.mapNotNull(::decodeNode).orEmpty()
        val edges = obj["edges"]?.jsonArray?.mapNotNull(::decodeEdge).orEmpty()
        // Defaults: isEnabled is true, and createdAt is the load time. updatedAt falls back to
        // createdAt, then to the load time.
        return WorkflowDefinition(
            id = id,
            name = name,
            description = description,
            nodes = nodes,
            edges = edges,
            isEnabled = obj["isEnabled"].booleanOrNull() ?: true,
            trigger = obj["trigger"]?.let(::decodeTrigger),
            createdAt = obj["createdAt"].stringOrNull() ?: Instant.now().toString(),
            updatedAt = obj["updatedAt"].stringOrNull() ?: obj["createdAt"].stringOrNull() ?: Instant.now().toString(),
        )
    }

    private fun decodeNode(element: JsonElement): WorkflowNodeDefinition? {
        val obj = runCatching { element.jsonObject }.getOrNull() ?: return null
        // A missing node id is replaced by a random UUID on every load until a mutation persists
        // it, so edges that point at the old id will not match. The return inside the argument
        // list discards nodes that lack a type or label.
        return WorkflowNodeDefinition(
            id = obj["id"].stringOrNull() ?: UUID.randomUUID().toString(),
            type = obj["type"].stringOrNull() ?: return null,
            label = obj["label"].stringOrNull() ?: return null,
            config = runCatching { obj["config"]?.jsonObject }.getOrNull() ?: buildJsonObject { },
            positionX = obj["positionX"].doubleOrNull() ?: 0.0,
            positionY = obj["positionY"].doubleOrNull() ?: 0.0,
        )
    }

    private fun decodeEdge(element: JsonElement): WorkflowEdgeDefinition? {
        val obj = runCatching { element.jsonObject }.getOrNull() ?: return null
        // Edges without both endpoints are dropped. The endpoints are not checked against the
        // workflow's node ids.
        return WorkflowEdgeDefinition(
            id = obj["id"].stringOrNull() ?: UUID.randomUUID().toString(),
            fromNodeId = obj["fromNodeId"].stringOrNull() ?: return null,
            toNodeId = obj["toNodeId"].stringOrNull() ?: return null,
            label = obj["label"].stringOrNull(),
            conditionBranch = obj["conditionBranch"].stringOrNull(),
        )
    }

    private fun decodeTrigger(element: JsonElement): WorkflowTriggerDefinition? {
        val obj = runCatching { element.jsonObject }.getOrNull() ?: return null
        // A trigger without a type decodes as null. A later upsert of that workflow then derives
        // the trigger from its nodes.
        return WorkflowTriggerDefinition(
            type = obj["type"].stringOrNull() ?: return null,
            schedule = obj["schedule"].stringOrNull(),
            eventName = obj["eventName"].stringOrNull(),
        )
    }

    private fun encodeRun(record: WorkflowRunRecord): JsonObject {
        return buildJsonObject {
            put("id", JsonPrimitive(record.id))
            put("workflowId", JsonPrimitive(record.workflowId))
            put("success", JsonPrimitive(record.success))
            put("output", JsonPrimitive(record.output))
            put("nodesExecuted", JsonPrimitive(record.nodesExecuted))
            put("executedAt", JsonPrimitive(record.executedAt))
            put(
                "errors",
                buildJsonArray {
                    record.errors.forEach { add(JsonPrimitive(it)) }
                },
            )
        }
    }

    private fun decodeRun(element: JsonElement): WorkflowRunRecord? {
        val obj = runCatching { element.jsonObject }.getOrNull() ?: return null
        // Defaults: success is false, nodesExecuted is 0, and executedAt is the load time. Entries
        // in errors that do not yield a string are dropped, and the runs record is discarded only
        // when workflowId is missing.
        return WorkflowRunRecord(
            id = obj["id"].stringOrNull() ?: UUID.randomUUID().toString(),
            workflowId = obj["workflowId"].stringOrNull() ?: return null,
            success = obj["success"].booleanOrNull() ?: false,
            output = obj["output"].stringOrNull().orEmpty(),
            errors = obj["errors"]?.jsonArray?.mapNotNull { it.stringOrNull() }.orEmpty(),
            nodesExecuted = obj["nodesExecuted"].intOrNull() ?: 0,
            executedAt = obj["executedAt"].stringOrNull() ?: Instant.now().toString(),
        )
    }
}
