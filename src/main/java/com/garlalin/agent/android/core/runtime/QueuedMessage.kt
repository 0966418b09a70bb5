/*
 * Holds a queued message's kind, its text content and a numeric timestamp.
 */
package com.garlalin.agent.android.core.runtime

data class QueuedMessage(val type: QueuedMessageType, val content: String, val timestamp: Long)
