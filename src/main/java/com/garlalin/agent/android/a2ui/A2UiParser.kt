/*
 * Turns a JSON string into an A2UiNode tree. A node is rejected when it is not an object, lacks a
 * type, or has a type outside the supported set after lowercasing and alias mapping. parse decodes
 * the text and hands the root object to parseNode. parseNode recurses through the children with a
 * depth counter and throws once the limit is passed. After the tree is built, parse counts its
 * nodes against a separate limit. For each node, props, style and children are gathered from
 * nested objects and from loose top-level keys, and existing nested values always take precedence.
 */
package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import java.util.UUID

object A2UiParser {

    /**
     * The root is depth 1, so 20 nested levels are accepted and a node at level 21 throws.
     */
    private const val MAX_DEPTH = 20
    private const val MAX_NODES = 500

    private val json = Json {
        ignoreUnknownKeys = true
    }

    /**
     * After alias mapping, only these canonical names get past parseNode. The lookup is
     * case-sensitive, so names must stay lowercase.
     */
    private val supportedTypes = setOf(
        // Layout
        "vstack", "hstack", "zstack", "scroll", "grid",
        // Display
        "text", "image", "icon", "divider", "spacer",
        // Interactive
        "button", "textfield", "toggle", "slider", "picker", "stepper",
        // Data
        "list", "table", "chart", "map", "webview",
        // Container
        "card", "alert", "sheet", "form", "progress",
        "badge", "chip", "pill", "link",
        "metric", "markdown", "code", "timeline", "tabs",
    )

    /**
     * The keys must be lowercase because the raw type is lowercased before lookup. "Row", for
     * example, becomes "row" and then "hstack".
     */
    private val typeAliases: Map<String, String> = mapOf(
        "stack" to "vstack",
        "column" to "vstack",
        "vertical" to "vstack",
        "container" to "vstack",
        "section" to "vstack",
        "group" to "vstack",
        "row" to "hstack",
        "horizontal" to "hstack",
        "overlay" to "zstack",
        "layer" to "zstack",
        "label" to "text",
        "paragraph" to "text",
        "heading" to "text",
        "caption" to "text",
        "avatar" to "image",
        "thumbnail" to "image",
        "separator" to "divider",
        "hr" to "divider",
        "gap" to "spacer",
        "space" to "spacer",
        "input" to "textfield",
        "field" to "textfield",
        "textarea" to "textfield",
        "checkbox" to "toggle",
        "switch" to "toggle",
        "range" to "slider",
        "select" to "picker",
        "dropdown" to "picker",
        "segmented" to "picker",
        "counter" to "stepper",
        "number" to "stepper",
        "collection" to "list",
        "browser" to "webview",
        "iframe" to "webview",
        "panel" to "card",
        "dialog" to "alert",
        "modal" to "sheet",
        "spinner" to "progress",
        "loader" to "progress",
        "mapview" to "map",
        "stat" to "metric",
        "kpi" to "metric",
        "md" to "markdown",
        "richtext" to "markdown",
        "codeblock" to "code",
        "snippet" to "code",
        "steps" to "timeline",
        "activity" to "timeline",
        "events" to "timeline",
        "tabview" to "tabs",
        "tabbar" to "tabs",
    )

    /** Parse a JSON string into an [A2UiNode] tree. Throws on malformed or oversized input. */
    fun parse(raw: String): A2UiNode {
        // Any decoding failure is rethrown as IllegalArgumentException that carries the original
        // message.
        val element = try {
            json.parseToJsonElement(raw)
        } catch (e: Exception) {
            throw IllegalArgumentException("Invalid A2UI JSON: ${e.message ?: e}")
        }
        // The jsonObject conversion throws when the top-level JSON value is an array or a
        // primitive.
        val root = parseNode(element.jsonObject, depth = 1)
        // The node limit is checked only after the whole tree is built, so a 600-node input is
        // fully parsed before it is rejected. During parsing, only the depth guard limits the
        // recursion.
        val count = countNodes(root)
        if (count > MAX_NODES) {
            throw IllegalArgumentException("A2UI tree exceeds $MAX_NODES nodes ($count)")
        }
        return root
    }

    /** Count the node plus all descendants. */
    fun countNodes(node: A2UiNode): Int =
        1 + node.children.sumOf { countNodes(it) }

    /**
     * The depth check runs first, so an oversized branch fails before its type or props are read.
     */
    private fun parseNode(root: JsonObject, depth: Int): A2UiNode {
        if (depth > MAX_DEPTH) {
            throw IllegalArgumentException("A2UI tree exceeds max depth of $MAX_DEPTH ($depth)")
        }
        val rawType = stringOrNull(root["type"])?.lowercase()
            ?: throw IllegalArgumentException("A2UI node missing 'type' field")
        // Names without an alias pass through unchanged and must then appear in supportedTypes
        // themselves.
        val type = typeAliases[rawType] ?: rawType
        if (!supportedTypes.contains(type)) {
            throw IllegalArgumentException("Unknown A2UI component type: $type")
        }

        // When "props" yields an object, "properties" is ignored entirely. The two objects are
        // never merged.
        val propsObj = objectOrNull(root["props"])
            ?: objectOrNull(root["properties"])
            ?: JsonObject(emptyMap())
        val styleObj = mergeStyle(root)
        val childArray = resolveChildrenArray(root)
        // Each element passed looksLikeChildNode in resolveChildrenArray, and every child recurses
        // one level deeper.
        val children = childArray.map { parseNode(it.jsonObject, depth + 1) }

        val promotedKeys = listOf(
            "value", "text", "content", "markdown", "code", "title", "subtitle", "trend", "number",
            "message", "placeholder", "src", "icon", "url", "html", "label", "variant", "language",
            "secure", "min", "max", "step", "lines", "items", "tabs", "options", "columns", "rows",
            "data", "chartType", "submitLabel", "severity", "latitude", "longitude", "lat", "lng",
            "time", "timestamp", "status", "span", "pins", "axis",
        )

        // Promote some top-level fields onto props if not already set there.
        val mergedProps = buildMap<String, JsonElement> {
            // Explicit props go in first, and promotion only fills keys that are still missing, so
            // values inside props always beat top-level fields.
            putAll(propsObj)
            for (key in promotedKeys) {
                val value = root[key] ?: continue
                when (key) {
                    // "text" is stored as content
                    "text" -> if (!containsKey("content")) put("content", value)
                    "value" -> {
                        // "value" comes before "text" in promotedKeys. For
                        // {"type":"text","value":"A","text":"B"} the content is therefore "A", and
                        // "B" is skipped because content is already set.
                        if (!containsKey("value")) put("value", value)
                        // text components treat "value" as content
                        if (type == "text" && !containsKey("content")) put("content", value)
                    }
                    else -> if (!containsKey(key)) put(key, value)
                }
            }
            // textarea defaults to multiline
            if (rawType == "textarea") {
                // This tests rawType, so only the "textarea" alias gets multiline by default; a
                // plain "textfield" does not.
                if (!containsKey("multiline")) put("multiline", JsonPrimitive(true))
            } else if (rawType == "link") {
                // link "href" maps to url and content
                if (!containsKey("url") && root["href"] != null) put("url", root["href"]!!)
                // A top-level "url" was already promoted above, so it beats href for the url prop.
                // The content prop can likewise come from an earlier "text" or "content" key.
                if (!containsKey("content") && root["href"] != null) put("content", root["href"]!!)
            }
        }

        // A node without an id gets a random UUID, so reparsing the same JSON gives different ids.
        // The action falls back to "event", and the label is also promoted into props.
        return A2UiNode(
            id = stringOrNull(root["id"]) ?: UUID.randomUUID().toString(),
            type = type,
            props = JsonObject(mergedProps),
            style = styleObj,
            children = children,
            action = stringOrNull(root["action"]) ?: stringOrNull(root["event"]),
            label = stringOrNull(root["label"]),
        )
    }

    /** Merge style/frame props, accepting both nested style + loose top-level fields. */
    private fun mergeStyle(root: JsonObject): JsonObject {
        // Keys from the nested style object win over any loose top-level key with the same name.
        val style = objectOrNull(root["style"])?.toMutableMap() ?: mutableMapOf()
        val separable = listOf(
            "spacing", "padding", "paddingH", "paddingV", "alignment",
            "fontSize", "fontWeight", "foregroundColor", "backgroundColor",
            "cornerRadius", "opacity",
        )
        for (key in separable) {
            root[key]?.let { if (!style.containsKey(key)) style[key] = it }
        }
        root["border"]?.let { if (!style.containsKey("border")) style["border"] = it }
        // Nested `frame`
        val frame = objectOrNull(style["frame"])?.toMutableMap() ?: mutableMapOf()
        // Frame precedence runs as follows: style.frame keys first, then the top-level frame
        // object, then loose size keys such as width.
        objectOrNull(root["frame"])?.let { src ->
            for ((k, v) in src) if (!frame.containsKey(k)) frame[k] = v
        }
        // Loose size props -> frame
        listOf("width", "height", "minWidth", "maxWidth", "minHeight", "maxHeight").forEach { key ->
            root[key]?.let { if (!frame.containsKey(key)) frame[key] = it }
        }
        // A frame entry is written only when some size data exists, so a style without size data
        // has no frame key.
        if (frame.isNotEmpty()) style["frame"] = JsonObject(frame)

        // Aliases
        root["color"]?.let { if (!style.containsKey("foregroundColor")) style["foregroundColor"] = it }
        // The alias keys are applied last, so they only fill gaps. If "color" and
        // "foregroundColor" are both at top level, foregroundColor is kept.
        root["size"]?.let { if (!style.containsKey("fontSize")) style["fontSize"] = it }
        root["weight"]?.let { if (!style.containsKey("fontWeight")) style["fontWeight"] = it }
        return JsonObject(style)
    }

    /**
     * The first key whose array holds only typed objects is used. An empty "children" array
     * qualifies, because all() is true on an empty list, and it stops the search. An array like
     * "items":["a","b"] is skipped here but stays available as a promoted prop.
     */
    private fun resolveChildrenArray(root: JsonObject): JsonArray {
        val keys = listOf("children", "components", "elements", "items")
        for (key in keys) {
            val candidate = arrayOrNull(root[key]) ?: continue
            if (candidate.all { looksLikeChildNode(it) }) return candidate
        }
        return JsonArray(emptyList())
    }

    private fun looksLikeChildNode(element: JsonElement): Boolean {
        // Only the presence of "type" is checked here. Whether it is a usable string is left to
        // parseNode.
        val obj = objectOrNull(element) ?: return false
        return obj.containsKey("type")
    }
}
