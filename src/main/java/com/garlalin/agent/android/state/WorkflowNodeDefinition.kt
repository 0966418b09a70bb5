/*
 * Describes one node by type and label, with a JSON config that starts empty and an x/y position
 * starting at 0.0.
 */
package com.garlalin.agent.android.state

import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

data class WorkflowNodeDefinition(
    val id: String = UUID.randomUUID().toString(),
    val type: String,
    val label: String,
    val config: JsonObject = buildJsonObject {},
    val positionX: Double = 0.0,
    val positionY: Double = 0.0,
)
