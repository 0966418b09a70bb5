/*
 * Holds one parsed UI component: its resolved type, a props JSON object, a style JSON object,
 * child nodes, and optional action and label strings. The convenience getters read props through
 * chains of fallback keys. The typed accessors convert a single prop each time they are called,
 * and nothing is cached.
 */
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
    /**
     * When both keys are present, "markdown" wins over "content".
     */
    val markdown: String?
        get() = stringProp("markdown") ?: stringProp("content")
    val altText: String?
        get() = stringProp("alt") ?: stringProp("text") ?: stringProp("title")
    val src: String?
        get() = stringProp("src") ?: stringProp("url")
    /**
     * The chain runs href, then url, then the src getter, so a node with only "src" still returns
     * that value as its href.
     */
    val href: String?
        get() = stringProp("href") ?: stringProp("url") ?: src
    val columns: Int?
        get() = intProp("columns")
    val rows: Int?
        get() = intProp("rows")

    fun stringProp(key: String): String? = stringOrNull(props[key])
    fun doubleProp(key: String): Double? = doubleOrNull(props[key])
    fun intProp(key: String): Int? = intOrNull(props[key])
    fun boolProp(key: String): Boolean? = booleanOrNull(props[key])
    /**
     * A prop that exists but is not an array is caught and gives null instead of an exception, and
     * so is any other conversion failure.
     */
    fun arrayProp(key: String): JsonArray? = try { props[key]?.jsonArray } catch (_: Throwable) { null }
    fun objectProp(key: String): JsonObject? = try { props[key]?.jsonObject } catch (_: Throwable) { null }

    /**
     * A missing or non-array prop gives an empty list. Elements that stringOrNull rejects are
     * dropped, so the list can be shorter than the JSON array.
     */
    fun stringArrayProp(key: String): List<String> =
        arrayProp(key)?.mapNotNull(::stringOrNull) ?: emptyList()
}
