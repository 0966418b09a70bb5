/*
 * Declares storage of ProactiveToolState entries keyed by tool name; both setters return a
 * non-null state, while getState may return null.
 */
package com.garlalin.agent.android.state

interface ProactiveToolStateStore {
    fun getState(toolName: String): ProactiveToolState?

    fun snapshot(): List<ProactiveToolState>

    fun setRunning(
        toolName: String,
        running: Boolean,
    ): ProactiveToolState

    fun setConversationId(
        toolName: String,
        conversationId: String?,
    ): ProactiveToolState

    fun remove(toolName: String): Boolean
}
