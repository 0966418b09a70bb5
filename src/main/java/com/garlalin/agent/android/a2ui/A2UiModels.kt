/*
 * Reads the loosely shaped JSON props and style of an A2UiNode into typed values for charts, frame
 * sizes, timelines and tabs. Each reader tries several field names and item shapes in a fixed
 * order and skips items it cannot use instead of failing. The timeline and tab readers use entries
 * declared in props first and fall back to the node's children only when props give none. The
 * converters at the end wrap kotlinx.serialization accessors in runCatching, so a JSON element of
 * the wrong shape becomes null instead of throwing.
 */
package com.garlalin.agent.android.a2ui

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The chartType value is lowercased before it is checked, and a missing or unsupported value
 * becomes "bar": "PIE" gives "pie", and "area" gives "bar".
 */
internal fun A2UiNode.chartType(): String =
  stringProp("chartType")?.lowercase()?.takeIf { it == "bar" || it == "line" || it == "pie" } ?: "bar"

internal fun A2UiNode.chartPoints(): List<A2UiChartPoint> {
  // Each data item may be an object or an array. An item without a string label or a parseable
  // numeric value is dropped, so the result can be shorter than data.
  return (arrayProp("data") ?: emptyList()).mapNotNull { item ->
    val obj = objectOrNull(item)
    val arr = arrayOrNull(item)
    when {
      obj != null -> {
        val label = stringOrNull(obj["label"]) ?: return@mapNotNull null
        // The double parse is tried first and the int parse second. If neither gives a number, the
        // point is skipped.
        val value = doubleOrNull(obj["value"]) ?: intOrNull(obj["value"])?.toDouble() ?: return@mapNotNull null
        A2UiChartPoint(label, value, stringOrNull(obj["color"]))
      }
      // Array form: [label, value, color?]
      arr != null && arr.size >= 2 -> {
        val label = stringOrNull(arr[0]) ?: return@mapNotNull null
        val value = doubleOrNull(arr[1]) ?: intOrNull(arr[1])?.toDouble() ?: return@mapNotNull null
        // The colour is an optional third element. getOrNull keeps a two-element array from
        // failing.
        A2UiChartPoint(label, value, arr.getOrNull(2)?.let(::stringOrNull))
      }
      else -> null
    }
  }
}

internal fun A2UiNode.frameStyle(): A2UiFrameStyle? {
  // Returns null when style has no frame object. Inside the frame, a dimension that is absent or
  // not a number becomes a null field.
  val frame = objectOrNull(style["frame"]) ?: return null
  return A2UiFrameStyle(
    width = doubleOrNull(frame["width"]),
    height = doubleOrNull(frame["height"]),
    minWidth = doubleOrNull(frame["minWidth"]),
    maxWidth = doubleOrNull(frame["maxWidth"]),
    minHeight = doubleOrNull(frame["minHeight"]),
    maxHeight = doubleOrNull(frame["maxHeight"]),
  )
}

internal fun A2UiNode.timelineEntries(): List<A2UiTimelineEntry> {
  // A plain string item becomes a title-only entry with the id "$id-item-$index", and a blank
  // string is dropped. The index counts from the start of items, dropped items included. For node
  // id "t", items ["", "Start"] give one entry with id "t-item-1".
  val propItems =
    (arrayProp("items") ?: emptyList()).mapIndexedNotNull { index, item ->
      when {
        stringOrNull(item) != null ->
          stringOrNull(item)?.takeIf { it.isNotBlank() }?.let { text ->
            A2UiTimelineEntry(id = "$id-item-$index", title = text)
          }
        objectOrNull(item) != null -> {
          val obj = objectOrNull(item) ?: return@mapIndexedNotNull null
          // The first key present wins. An object with none of these keys yields no entry.
          val title =
            stringOrNull(obj["title"])
              ?: stringOrNull(obj["label"])
              ?: stringOrNull(obj["name"])
              ?: stringOrNull(obj["content"])
              ?: stringOrNull(obj["text"])
          title?.let { resolvedTitle ->
            A2UiTimelineEntry(
              id = stringOrNull(obj["id"]) ?: "$id-item-$index",
              title = resolvedTitle,
              subtitle = stringOrNull(obj["subtitle"]),
              content =
                stringOrNull(obj["content"])
                  ?: stringOrNull(obj["text"])?.takeIf { it != resolvedTitle },
              timeLabel =
                stringOrNull(obj["time"])
                  ?: stringOrNull(obj["timestamp"])
                  ?: stringOrNull(obj["date"]),
              icon = stringOrNull(obj["icon"]),
              status = stringOrNull(obj["status"]),
            )
          }
        }
        else -> null
      }
    }
  // Any surviving prop entry means children are ignored entirely.
  if (propItems.isNotEmpty()) return propItems

  // No entries in props: build them from the child nodes.
  return children.mapIndexedNotNull { index, node ->
    val title =
      node.stringProp("title")
        ?: node.label
        ?: node.stringProp("content")
        ?: node.stringProp("value")
        ?: node.stringProp("text")
        ?: return@mapIndexedNotNull null
    // A child with a blank id gets "$id-child-$index", where index is the child's position.
    A2UiTimelineEntry(
      id = node.id.ifBlank { "$id-child-$index" },
      title = title,
      subtitle = node.stringProp("subtitle"),
      content = node.stringProp("content")?.takeIf { it != title } ?: node.stringProp("text")?.takeIf { it != title },
      timeLabel = node.stringProp("time") ?: node.stringProp("timestamp"),
      icon = node.stringProp("icon"),
      status = node.stringProp("status"),
      childNode = node,
    )
  }
}

internal fun A2UiNode.tabEntries(): List<A2UiTabEntry> {
  val propTabs =
    (arrayProp("tabs") ?: emptyList()).mapIndexedNotNull { index, item ->
      when {
        stringOrNull(item) != null ->
          stringOrNull(item)?.takeIf { it.isNotBlank() }?.let { title ->
            A2UiTabEntry(id = "$id-tab-$index", title = title)
          }
        // For an object tab, the id comes from id, then value, then a generated one. For
        // {"value":"a"}, both the title and the id are "a".
        objectOrNull(item) != null -> {
          val obj = objectOrNull(item) ?: return@mapIndexedNotNull null
          val title =
            stringOrNull(obj["title"])
              ?: stringOrNull(obj["label"])
              ?: stringOrNull(obj["name"])
              ?: stringOrNull(obj["value"])
          title?.let {
            A2UiTabEntry(
              id =
                stringOrNull(obj["id"])
                  ?: stringOrNull(obj["value"])
                  ?: "$id-tab-$index",
              title = it,
              subtitle = stringOrNull(obj["subtitle"]),
              content =
                stringOrNull(obj["content"])
                  ?: stringOrNull(obj["text"])
                  ?: stringOrNull(obj["markdown"]),
              icon = stringOrNull(obj["icon"]),
            )
          }
        }
        else -> null
      }
    }
  // Children are used only when no prop tab survives.
  if (propTabs.isNotEmpty()) return propTabs

  // No tabs in props: one tab per child node.
  return children.mapIndexed { index, node ->
    A2UiTabEntry(
      id = node.id.ifBlank { "$id-tab-child-$index" },
      title = node.stringProp("title") ?: node.label ?: "Tab ${index + 1}",
      subtitle = node.stringProp("subtitle"),
      content =
        node.stringProp("content")
          ?: node.stringProp("text")
          ?: node.stringProp("markdown"),
      icon = node.stringProp("icon"),
      childNode = node,
    )
  }
}

/**
 * A null field means the frame object had no numeric value for that dimension.
 */
internal data class A2UiFrameStyle(
  val width: Double?,
  val height: Double?,
  val minWidth: Double?,
  val maxWidth: Double?,
  val minHeight: Double?,
  val maxHeight: Double?,
)

/**
 * jsonPrimitive throws on objects and arrays, and runCatching turns that into null. A JSON null
 * primitive also gives null.
 */
internal fun stringOrNull(element: JsonElement?): String? =
  runCatching { element?.jsonPrimitive?.contentOrNull }.getOrNull()

internal fun doubleOrNull(element: JsonElement?): Double? =
  runCatching { element?.jsonPrimitive?.doubleOrNull }.getOrNull()

internal fun intOrNull(element: JsonElement?): Int? =
  runCatching { element?.jsonPrimitive?.intOrNull }.getOrNull()

internal fun booleanOrNull(element: JsonElement?): Boolean? =
  runCatching { element?.jsonPrimitive?.booleanOrNull }.getOrNull()

/**
 * jsonObject throws on any other element kind, and the exception becomes null here. arrayOrNull
 * below behaves the same for arrays.
 */
internal fun objectOrNull(element: JsonElement?): JsonObject? =
  runCatching { element?.jsonObject }.getOrNull()

internal fun arrayOrNull(element: JsonElement?): JsonArray? =
  runCatching { element?.jsonArray }.getOrNull()

internal fun jsonString(value: String): JsonElement = JsonPrimitive(value)
