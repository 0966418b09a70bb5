/*
 * Keeps geofence entries in an in-memory list and mirrors them to a file that holds a JSON array.
 * The constructor loads the file once. Every public method locks on the store instance. Mutations
 * rewrite the whole file after changing the list. Entries are encoded and decoded field by field,
 * so a non-object element or an entry missing a required field is skipped instead of failing the
 * load.
 */
package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

class JsonFileGeofenceStore(
  private val file: File,
) : GeofenceStore {
  /**
   * This must be declared before entries, because property initializers run in order and loadState
   * uses json.
   */
  private val json =
    Json {
      prettyPrint = true
      ignoreUnknownKeys = true
    }
  /**
   * This is read only once, so later edits to the file on disk are not seen by this instance.
   */
  private val entries = loadState().toMutableList()

  override fun list(): List<GeofenceEntry> =
    synchronized(this) {
      // This returns a sorted copy ordered by lowercase name, with ties ordered by the createdAt
      // string, so "alpha" comes before "Beta".
      entries.sortedWith(compareBy<GeofenceEntry> { it.name.lowercase() }.thenBy { it.createdAt })
    }

  override fun put(entry: GeofenceEntry): GeofenceEntry =
    synchronized(this) {
      // This is an upsert by id: an existing id is replaced in place and keeps its position, and a
      // new id is appended.
      val existingIndex = entries.indexOfFirst { it.id == entry.id }
      if (existingIndex >= 0) {
        entries[existingIndex] = entry
      } else {
        entries += entry
      }
      persist()
      entry
    }

  override fun get(id: String): GeofenceEntry? =
    synchronized(this) {
      entries.firstOrNull { it.id == id }
    }

  override fun removeMatching(idOrName: String): List<GeofenceEntry> =
    synchronized(this) {
      val removed =
        entries.filter {
          // Matching by exact id or case-insensitive name means "Home" removes every entry named
          // "home", which may be several.
          it.id == idOrName || it.name.equals(idOrName, ignoreCase = true)
        }
      if (removed.isNotEmpty()) {
        entries.removeAll(removed.toSet())
        persist()
      }
      removed
    }

  override fun clear(): List<GeofenceEntry> =
    synchronized(this) {
      // The snapshot is taken before clearing so it can be returned. persist still runs on an
      // empty list and writes an empty array.
      val removed = entries.toList()
      entries.clear()
      persist()
      removed
    }

  override fun recordTrigger(
    id: String,
    transition: String,
    triggeredAt: String,
  ): GeofenceEntry? =
    synchronized(this) {
      val index = entries.indexOfFirst { it.id == id }
      // An unknown id returns null without touching the file.
      if (index == -1) {
        return@synchronized null
      }
      val updated =
        entries[index].copy(
          lastTransition = transition,
          lastTriggeredAt = triggeredAt,
        )
      entries[index] = updated
      persist()
      updated
    }

  private fun loadState(): List<GeofenceEntry> {
    if (!file.exists()) {
      return emptyList()
    }
    // A read or parse failure, or a top-level value that is not an array, yields an empty list.
    // The next persist then overwrites the file.
    return runCatching {
      json
        .parseToJsonElement(file.readText())
        .jsonArray
        .mapNotNull { element -> (element as? JsonObject)?.let { decodeEntry(it) } }
    }.getOrDefault(emptyList())
  }

  private fun persist() {
    file.parentFile?.mkdirs()
    file.writeText(
      json.encodeToString(
        JsonArray.serializer(),
        JsonArray(
          entries.map { entry ->
            encodeEntry(entry)
          },
        ),
      ),
    )
  }

  private fun encodeEntry(entry: GeofenceEntry): JsonObject =
    buildJsonObject {
      put("id", JsonPrimitive(entry.id))
      put("name", JsonPrimitive(entry.name))
      put("latitude", JsonPrimitive(entry.latitude))
      put("longitude", JsonPrimitive(entry.longitude))
      put("radius", JsonPrimitive(entry.radius))
      put("triggerOn", JsonPrimitive(entry.triggerOn))
      put("taskDescription", JsonPrimitive(entry.taskDescription))
      put("createdAt", JsonPrimitive(entry.createdAt))
      put("isArmed", JsonPrimitive(entry.isArmed))
      // Null optional fields are omitted, and decodeEntry reads them back as null.
      entry.lastTriggeredAt?.let { put("lastTriggeredAt", JsonPrimitive(it)) }
      entry.lastTransition?.let { put("lastTransition", JsonPrimitive(it)) }
    }

  private fun decodeEntry(root: JsonObject): GeofenceEntry? {
    val id = root["id"].stringOrNull() ?: return null
    val name = root["name"].stringOrNull() ?: return null
    val latitude = root["latitude"].doubleOrNull() ?: return null
    val longitude = root["longitude"].doubleOrNull() ?: return null
    val radius = root["radius"].doubleOrNull() ?: return null
    // A missing createdAt gets the current time at load. It changes on every load until some
    // mutation persists it.
    val triggerOn = root["triggerOn"].stringOrNull() ?: "both"
    val taskDescription = root["taskDescription"].stringOrNull().orEmpty()
    val createdAt = root["createdAt"].stringOrNull() ?: Instant.now().toString()
    val isArmed = root["isArmed"].booleanOrNull() ?: false
    return GeofenceEntry(
      id = id,
      name = name,
      latitude = latitude,
      longitude = longitude,
      radius = radius,
      triggerOn = triggerOn,
      taskDescription = taskDescription,
      createdAt = createdAt,
      isArmed = isArmed,
      lastTriggeredAt = root["lastTriggeredAt"].stringOrNull(),
      lastTransition = root["lastTransition"].stringOrNull(),
    )
  }
}
