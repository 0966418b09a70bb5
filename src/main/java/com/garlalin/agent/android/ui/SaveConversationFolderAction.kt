package com.garlalin.agent.android.ui

import com.garlalin.agent.android.runtime.AppEnvironment

private class SaveConversationFolderAction(
    private val folder: String?,
    private val viewModel: AppRootViewModel,
    private val conversationId: String,
) {
    suspend fun perform() {
        // Blank or null input stores a null folder, which removes the conversation from its
        // folder.
        val normalizedFolder = folder?.trim()?.takeIf { it.isNotEmpty() }
        viewModel.repository.getConversation(conversationId)?.let { conversation ->
            viewModel.repository.upsertConversation(conversation.copy(folder = normalizedFolder))
            // The folder is registered only when one was set, so clearing it creates none.
            if (normalizedFolder != null) {
                viewModel.createChatFolder(normalizedFolder)
            }
            AppEnvironment.refreshWidgets()
        }
    }
}
