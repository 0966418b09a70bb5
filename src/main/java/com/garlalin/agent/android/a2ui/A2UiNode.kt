package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

data class A2UiNode(
    val id: String,
    val type: String,
    val props: JsonObject = JsonObject(emptyMap()),
    val style: JsonObject = JsonObject(emptyMap()),
    val children: List<A2UiNode> = emptyList(),
    val action: String? = null,
    val label: String? = null,
) {
    fun stringProp(key: String): String? = stringOrNull(props[key])
    fun doubleProp(key: String): Double? = doubleOrNull(props[key])
    fun intProp(key: String): Int? = intOrNull(props[key])
    fun boolProp(key: String): Boolean? = booleanOrNull(props[key])
    /**
     * A prop that is present but not an array makes jsonArray throw; that case returns null, the
     * same as a missing key.
     */
    fun arrayProp(key: String): JsonArray? = try { props[key]?.jsonArray } catch (_: Throwable) { null }
    /**
     * Same rule here: a value that is not an object yields null.
     */
    fun objectProp(key: String): JsonObject? = try { props[key]?.jsonObject } catch (_: Throwable) { null }
}
