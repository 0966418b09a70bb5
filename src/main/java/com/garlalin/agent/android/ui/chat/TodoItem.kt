/*
 * Holds one to-do entry for chat: an id, text and status.
 */
package com.garlalin.agent.android.ui.chat

data class TodoItem(val id: String, val text: String, val status: TodoStatus)
