/*
 * Lists the four states a to-do entry can take.
 */
package com.garlalin.agent.android.ui.chat

enum class TodoStatus { PENDING, IN_PROGRESS, DONE, FAILED }
