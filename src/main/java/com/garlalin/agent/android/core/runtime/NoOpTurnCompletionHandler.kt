/*
 * A turn completion handler that ignores every completed turn; DefaultAgentRuntime uses it when no
 * handler is given.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message

internal object NoOpTurnCompletionHandler : TurnCompletionHandler {
    override suspend fun onTurnCompleted(
        conversation: Conversation,
        generatedMessages: List<Message>
    ) = Unit
}
