/*
 * Holds typed input values keyed by node id for one document at a time, in a single process-wide
 * map. Calling load with a new key wipes earlier values; the setters overwrite per node, and
 * formPayload walks a node tree into a JSON object of the stored values.
 */
package com.garlalin.agent.android.a2ui

import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

object A2UiStateStore {
    private val values = ConcurrentHashMap<String, A2UiStoredValue>()

    @Volatile
    private var currentDocumentKey: String? = null

    fun load(documentKey: String) {
        // Unlocked fast path; @Volatile keeps this read current across threads.
        if (documentKey == currentDocumentKey) {
            return
        }

        synchronized(this) {
            // Rechecked under the lock so two threads loading the same new key clear the values
            // only once.
            if (documentKey == currentDocumentKey) {
                return
            }
            currentDocumentKey = documentKey
            values.clear()
        }
    }

    fun clear() {
        synchronized(this) {
            currentDocumentKey = null
            values.clear()
        }
    }

    fun setString(
        nodeId: String,
        value: String,
    ) {
        values[nodeId] = A2UiStringValue(value)
    }

    fun setDouble(
        nodeId: String,
        value: Double,
    ) {
        values[nodeId] = A2UiDoubleValue(value)
    }

    fun setInt(
        nodeId: String,
        value: Int,
    ) {
        values[nodeId] = A2UiIntValue(value)
    }

    fun setBoolean(
        nodeId: String,
        value: Boolean,
    ) {
        values[nodeId] = A2UiBoolValue(value)
    }

    fun stringValue(nodeId: String): String? = (values[nodeId] as? A2UiStringValue)?.value

    /**
     * Int values widen to Double, so a node set with setInt(3) reads back as 3.0.
     */
    fun doubleValue(nodeId: String): Double? =
        when (val value = values[nodeId]) {
            is A2UiDoubleValue -> value.value
            is A2UiIntValue -> value.value.toDouble()
            else -> null
        }

    /**
     * Doubles convert by truncation toward zero, so 2.9 reads as 2 and -2.9 as -2.
     */
    fun intValue(nodeId: String): Int? =
        when (val value = values[nodeId]) {
            is A2UiIntValue -> value.value
            is A2UiDoubleValue -> value.value.toInt()
            else -> null
        }

    fun boolValue(nodeId: String): Boolean? = (values[nodeId] as? A2UiBoolValue)?.value

    /**
     * Starts from the root's children, so the root's own value is skipped; keys follow depth-first
     * pre-order and nodes with no stored value are left out.
     */
    fun formPayload(root: A2UiNode): String {
        val collected = linkedMapOf<String, JsonElement>()
        collectValues(root.children, collected)
        return JsonObject(collected).toString()
    }

    private fun collectValues(
        nodes: List<A2UiNode>,
        into: MutableMap<String, JsonElement>,
    ) {
        nodes.forEach { node ->
            values[node.id]?.let { value -> into[node.id] = value.toJsonElement() }
            if (node.children.isNotEmpty()) {
                collectValues(node.children, into)
            }
        }
    }
}
