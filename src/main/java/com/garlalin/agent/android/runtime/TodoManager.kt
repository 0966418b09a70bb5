package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.TodoItem
import com.garlalin.agent.android.state.TodoStatus
import com.garlalin.agent.android.state.TodoStore

/**
 * Manages todo state and nag-reminder behavior.
 *
 * Controls when and what todo reminders are displayed,
 * and handles the "nag" mechanic that calls for a todo update
 * after 3 rounds without modification.
 */
class TodoManager(private val store: TodoStore) {

    private val roundsSinceLastUpdate = mutableMapOf<String, Int>()

    fun setItems(conversationId: String, items: List<Pair<String, String>>) {
        // Extra items beyond MAX_ITEMS_PER_CONVERSATION are dropped silently; each kept pair
        // becomes a PENDING item with id first, then text.
        val capped = items.take(MAX_ITEMS_PER_CONVERSATION)
        store.setItems(conversationId, capped.map { (id, text) -> TodoItem(id, text, TodoStatus.PENDING) })
        resetRounds(conversationId)
    }

    fun updateStatus(conversationId: String, itemId: String, status: TodoStatus): Boolean {
        val result = store.updateStatus(conversationId, itemId, status)
        // A change the store reports as not applied leaves the counter running.
        if (result.didUpdate) {
            resetRounds(conversationId)
        }
        return result.didUpdate
    }

    fun items(conversationId: String): List<TodoItem> = store.getItems(conversationId)

    /**
     * Both PENDING and IN_PROGRESS count as pending.
     */
    fun pendingItems(conversationId: String): List<TodoItem> =
        store.getItems(conversationId).filter { it.status != TodoStatus.COMPLETED }

    fun clear(conversationId: String) {
        store.clear(conversationId)
        roundsSinceLastUpdate.remove(conversationId)
    }

    fun hasPendingItems(conversationId: String): Boolean =
        store.getItems(conversationId).any { it.status != TodoStatus.COMPLETED }

    fun formattedList(conversationId: String): String {
        val items = store.getItems(conversationId)
        if (items.isEmpty()) return "No active todo items."

        val completedCount = items.count { it.status == TodoStatus.COMPLETED }
        val lines = StringBuilder("Todo ($completedCount/${items.size} done):")
        for (item in items) {
            val marker = when (item.status) {
                TodoStatus.PENDING -> "[ ]"
                TodoStatus.IN_PROGRESS -> "[>]"
                TodoStatus.COMPLETED -> "[x]"
            }
            lines.append("\n  $marker ${item.id}: ${item.text}")
            if (item.status == TodoStatus.IN_PROGRESS) {
                lines.append(" (in progress)")
            }
        }
        return lines.toString()
    }

    /**
     * Increments the nag counter, but only when the conversation has todo items.
     */
    fun incrementRounds(conversationId: String) {
        // No rounds accumulate while the list is empty.
        if (store.getItems(conversationId).isEmpty()) return
        val current = roundsSinceLastUpdate[conversationId] ?: 0
        roundsSinceLastUpdate[conversationId] = current + 1
    }

    fun resetRounds(conversationId: String) {
        roundsSinceLastUpdate[conversationId] = 0
    }

    fun shouldNag(conversationId: String): Boolean {
        val rounds = roundsSinceLastUpdate[conversationId] ?: 0
        // With a threshold of 3, the third incrementRounds after a reset makes this true, and it
        // stays true until resetRounds or clear.
        return rounds >= NAG_THRESHOLD
    }

    fun getRoundsSinceLastUpdate(conversationId: String): Int =
        roundsSinceLastUpdate[conversationId] ?: 0

    /**
     * Returns the badge content for the UI (visible conversation ID first, then runtime).
     */
    fun badgeItems(visibleConversationId: String?, runtimeConversationId: String?): List<TodoItem> {
        // The visible id wins even when it has no items; only a null visible id falls back to the
        // runtime id.
        val id = visibleConversationId ?: runtimeConversationId ?: return emptyList()
        return items(id)
    }

    companion object {
        private const val MAX_ITEMS_PER_CONVERSATION = 50
        private const val NAG_THRESHOLD = 3
    }
}
