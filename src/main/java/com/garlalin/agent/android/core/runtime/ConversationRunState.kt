package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.llm.TokenUsage

/**
 * What the runtime shows for one conversation: whether a turn is streaming, its status line, the
 * text and thinking streamed so far, how many turns wait behind it, and the last error and usage.
 */
data class ConversationRunState(
    val isStreaming: Boolean = false,
    val status: String = "Idle",
    val streamText: String = "",
    val thinkingText: String = "",
    val pendingCount: Int = 0,
    val error: String? = null,
    val lastUsage: TokenUsage? = null,
) {
    /** True while a turn is running; queued turns alone do not count. */
    val isProcessing: Boolean
        get() = isStreaming

    /** Turns queued behind the running one. */
    val pendingMessages: Int
        get() = pendingCount
}
