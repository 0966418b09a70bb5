/*
 * Treats each emitted string as a chat prompt: it trims it, skips blank text, switches to the chat
 * screen, ensures a conversation exists, then sends it.
 */
package com.garlalin.agent.android.ui

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class InputTextCollector(
    private val viewModel: AppRootViewModel,
) : FlowCollector<String> {
    override suspend fun emit(text: String) {
        val normalizedChipText = text.trim()
        if (normalizedChipText.isBlank()) {
            return
        }
        viewModel.chromeState.update { it.copy(destination = RootDestination.CHAT) }
        // For example, "  hi " with no active conversation creates one first, then sends "hi".
        if (viewModel.uiState.value.activeConversationId == null) {
            viewModel.createConversationInternal()
        }
        viewModel.sendMessage(normalizedChipText)
    }
}
