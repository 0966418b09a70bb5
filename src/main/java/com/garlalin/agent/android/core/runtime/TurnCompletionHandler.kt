/*
 * Suspending callback that receives a conversation together with the messages generated for it
 * during a turn.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message

interface TurnCompletionHandler {
    suspend fun onTurnCompleted(conversation: Conversation, generatedMessages: List<Message>)
}
