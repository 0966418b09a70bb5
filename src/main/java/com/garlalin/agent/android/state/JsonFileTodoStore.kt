package com.garlalin.agent.android.state

import java.io.File
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

class JsonFileTodoStore(
    private val file: File
) : TodoStore {
    /**
     * This must stay declared above itemsByConversation, because loadState reads it while that
     * field is being initialized.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
    }
    /**
     * This is only accessed inside synchronized(this), directly or through getItems.
     */
    private val itemsByConversation: MutableMap<String, List<TodoItem>> = loadState().toMutableMap()

    override fun getItems(conversationId: String): List<TodoItem> {
        synchronized(this) {
            // Callers get a new sorted list. An unknown conversation gives an empty list.
            return itemsByConversation[conversationId].orEmpty().sortedBy { item -> item.createdAt }
        }
    }

    override fun setItems(conversationId: String, items: List<TodoItem>) {
        synchronized(this) {
            itemsByConversation[conversationId] = items.sortedBy { item -> item.createdAt }
            persist()
        }
    }

    override fun updateStatus(
        conversationId: String,
        itemId: String,
        status: TodoStatus
    ): TodoUpdateResult {
        synchronized(this) {
            val items = itemsByConversation[conversationId].orEmpty()
            // If no item has this id, the result has only its third flag set and nothing is
            // written.
            val target = items.find { item -> item.id == itemId }
                ?: return TodoUpdateResult(false, false, true)

            // A second item cannot move to IN_PROGRESS while another one is already in it. That
            // case returns with only the second flag set and leaves the state unchanged.
            if (status == TodoStatus.IN_PROGRESS) {
                val hasOtherInProgress = items.any { item ->
                    item.id != itemId && item.status == TodoStatus.IN_PROGRESS
                }
                if (hasOtherInProgress) {
                    return TodoUpdateResult(false, true, false)
                }
            }

            // Only the matched item gets a new status and updatedAt. The order from the stored
            // list is kept.
            val updated = items.map { item ->
                when {
                    item.id == itemId -> item.copy(status = status, updatedAt = Instant.now())
                    status == TodoStatus.IN_PROGRESS && item.status == TodoStatus.IN_PROGRESS ->
                        item.copy(status = TodoStatus.PENDING, updatedAt = Instant.now())
                    else -> item
                }
            }

            itemsByConversation[conversationId] = updated
            persist()

            return TodoUpdateResult(true, false, false)
        }
    }

    override fun clear(conversationId: String) {
        synchronized(this) {
            itemsByConversation.remove(conversationId)
            persist()
        }
    }

    /**
     * This reads through getItems, so it holds the lock only while copying the list. For example,
     * an IN_PROGRESS item with id "1" and text "Buy milk" renders as "[~] 1. Buy milk".
     */
    override fun formattedList(conversationId: String): String {
        val items = getItems(conversationId)
        if (items.isEmpty()) {
            return "No active todo items."
        }

        return buildString {
            appendLine("Todo list:")
            items.forEach { item ->
                val status = when (item.status) {
                    TodoStatus.PENDING -> "[ ]"
                    TodoStatus.IN_PROGRESS -> "[~]"
                    TodoStatus.COMPLETED -> "[x]"
                }
                appendLine("$status ${item.id}. ${item.text}")
            }
        }.trimEnd()
    }

    override fun pendingCount(conversationId: String): Int {
        // Both PENDING and IN_PROGRESS items count as pending.
        return getItems(conversationId).count { item -> item.status != TodoStatus.COMPLETED }
    }

    private fun loadState(): Map<String, List<TodoItem>> {
        if (!file.exists()) {
            return emptyMap()
        }

        // Unreadable text, non-object JSON, or any other failure while parsing gives an empty map
        // instead of an exception.
        return runCatching {
            val root = json.parseToJsonElement(file.readText()).jsonObject
            root["conversations"]?.jsonObject?.mapValues { (_, value) ->
                value.jsonArray.mapNotNull { rowValue ->
                    decodeItem(rowValue.jsonObject)
                }.sortedBy { item -> item.createdAt }
            }.orEmpty()
        }.getOrDefault(emptyMap())
    }

    private fun persist() {
        file.parentFile?.mkdirs()

        val root = buildJsonObject {
            put("conversations", buildJsonObject {
                // Conversations are written in key order, so the same state always produces the
                // same file content.
                itemsByConversation.toSortedMap().forEach { (conversationId, items) ->
                    put(conversationId, buildJsonArray {
                        items.sortedBy { item -> item.createdAt }.forEach { item ->
                            add(encodeItem(item))
                        }
                    })
                }
            })
        }

        file.writeText(json.encodeToString(JsonObject.serializer(), root))
    }

    private fun encodeItem(item: TodoItem): JsonObject {
        return buildJsonObject {
            put("id", item.id)
            put("text", item.text)
            put("status", item.status.wireName)
            put("createdAt", item.createdAt.toString())
            put("updatedAt", item.updatedAt.toString())
        }
    }

    private fun decodeItem(root: JsonObject): TodoItem? {
        // A row missing id or text cannot be rebuilt, so it is skipped.
        val id = root["id"].stringOrNull() ?: return null
        val text = root["text"].stringOrNull() ?: return null
        val statusText = root["status"].stringOrNull()
        // A status that is absent or does not resolve falls back to PENDING.
        val status = statusText?.let(TodoStatus::fromWireName) ?: TodoStatus.PENDING
        val createdAt = root["createdAt"].instantOrNull() ?: Instant.now()
        // A missing or unreadable updatedAt takes the createdAt value. If that is also missing, it
        // takes the load time.
        val updatedAt = root["updatedAt"].instantOrNull()
            ?: root["createdAt"].instantOrNull()
            ?: Instant.now()

        return TodoItem(
            id = id,
            text = text,
            status = status,
            createdAt = createdAt,
            updatedAt = updatedAt
        )
    }
}
