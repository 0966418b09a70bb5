package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.runtime.AppEnvironment

private class SelectConversationAction(
    private val previousConversation: Conversation,
) {
    suspend fun perform() {
        // Any summarizer failure is swallowed so that switching conversations never fails.
        runCatching { AppEnvironment.conversationSummarizer.summarizeIfNeeded(previousConversation) }
    }
}
