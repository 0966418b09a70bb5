package com.garlalin.agent.android.status

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.runtime.ConversationRunState

/** One running turn: the conversation it runs in, the runtime's status line and the turns queued behind it. */
data class LiveStatusTurn(
    val conversationId: String,
    val title: String,
    val status: String,
    val pendingCount: Int,
)

/** The turns running now; empty when the agent is idle. */
data class LiveStatusSnapshot(val turns: List<LiveStatusTurn> = emptyList()) {
    val isActive: Boolean
        get() = turns.isNotEmpty()
}

/**
 * Keeps the conversations whose turn is running, titled as the conversation list shows them.
 */
fun buildLiveStatusSnapshot(
    states: Map<String, ConversationRunState>,
    conversations: List<Conversation>,
): LiveStatusSnapshot {
    val titles = conversations.associate { it.id to it.displayTitle }
    return LiveStatusSnapshot(
        states.filterValues { it.isProcessing }.map { (conversationId, state) ->
            LiveStatusTurn(
                conversationId = conversationId,
                title = titles[conversationId] ?: "Chat",
                status = state.status,
                pendingCount = state.pendingCount,
            )
        },
    )
}
