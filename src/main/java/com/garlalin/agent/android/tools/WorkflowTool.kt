package com.garlalin.agent.android.tools

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive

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
            com.garlalin.agent.android.state.WorkflowEdgeDefinition(sourceNodeId = source.id, targetNodeId = target.id)
        },
        trigger = trigger,
)

/**
 * Config defaults to an empty JSON object, never null.
 */
private fun templateNode(
    type: String,
    label: String,
    config: JsonObject = buildJsonObject { },
) = com.garlalin.agent.android.state.WorkflowNodeDefinition(
    type = type,
    label = label,
    configJson = config,
)

/**
 * Every value is stored as a JSON string; on a duplicate key the later entry wins.
 */
private fun templateConfig(vararg entries: Pair<String, String>): JsonObject =
    buildJsonObject {
        entries.forEach { (key, value) -> put(key, kotlinx.serialization.json.JsonPrimitive(value)) }
    }

/**
 * Returns null instead of throwing when the element is not a primitive, such as an object or
 * array.
 */
private fun JsonElement.stringValue(): String? = runCatching { jsonPrimitive.content }.getOrNull()
/**
 * Null for a null element, a non-primitive, or text that is not a number, so "3.5" gives 3.5 and
 * "abc" gives null.
 */
private fun JsonElement?.doubleOrNull(): Double? = runCatching { this?.jsonPrimitive?.content?.toDoubleOrNull() }.getOrNull()
