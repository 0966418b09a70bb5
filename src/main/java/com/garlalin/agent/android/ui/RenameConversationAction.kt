package com.garlalin.agent.android.ui

import com.garlalin.agent.android.runtime.AppEnvironment

private class RenameConversationAction(
    private val title: String,
    private val viewModel: AppRootViewModel,
    private val conversationId: String,
) {
    suspend fun perform() {
        val normalizedTitle = title.trim()
        // Blank titles leave the conversation unchanged instead of clearing its title.
        if (normalizedTitle.isEmpty()) {
            return
        }
        // An unknown conversation id does nothing, including no widget refresh.
        viewModel.repository.getConversation(conversationId)?.let { conversation ->
            viewModel.repository.upsertConversation(conversation.copy(title = normalizedTitle))
            AppEnvironment.refreshWidgets()
        }
    }
}
