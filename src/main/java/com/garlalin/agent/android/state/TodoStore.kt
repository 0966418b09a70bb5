package com.garlalin.agent.android.state

/**
 * All operations are keyed by conversation id.
 */
interface TodoStore {
    fun getItems(conversationId: String): List<TodoItem>
    fun setItems(conversationId: String, items: List<TodoItem>)
    fun updateStatus(conversationId: String, itemId: String, status: TodoStatus): TodoUpdateResult
    fun clear(conversationId: String)
    fun formattedList(conversationId: String): String
    fun pendingCount(conversationId: String): Int
}
