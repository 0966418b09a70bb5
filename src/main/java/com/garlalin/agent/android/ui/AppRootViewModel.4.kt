package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.DirectiveParser
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppRootViewModel : ViewModel() {
    private val repository: ConversationRepository
    private val runtime: AgentRuntimeContract
    private val chromeState: MutableStateFlow<AppChromeState>
    val uiState: StateFlow<AppRootUiState>
    private val directiveParser: DirectiveParser

    fun deleteConversation(conversationId: String) {
        viewModelScope.launch {
            repository.deleteConversation(conversationId)
            // Deleting a non-active conversation leaves the selection alone; only widgets need
            // refreshing.
            if (chromeState.value.activeConversationId != conversationId) {
                AppEnvironment.refreshWidgets()
                return@launch
            }

            // The snapshot may still hold the deleted row, so it is filtered out before picking
            // the next active conversation.
            val nextConversationId = repository.snapshotConversations()
                .filterNot { it.id == conversationId }
                .firstOrNull()
                ?.id

            if (nextConversationId != null) {
                chromeState.update { it.copy(activeConversationId = nextConversationId) }
            } else {
                // With no conversations left, a fresh one is created so activeConversationId never
                // points at the deleted id.
                val newConversation = repository.createConversation()
                chromeState.update { it.copy(activeConversationId = newConversation.id) }
            }

            AppEnvironment.refreshWidgets()
        }
    }

    fun setConversationModelOverride(conversationId: String, modelOverride: String?) {
        viewModelScope.launch {
            val conversation = repository.getConversation(conversationId) ?: return@launch
            repository.upsertConversation(
                conversation.copy(modelOverride = modelOverride?.trim()?.ifEmpty { null })
            )
            refreshConversationSettings()
            AppEnvironment.refreshWidgets()
        }
    }

    fun branchConversationFromMessage(
        conversationId: String,
        messageId: String,
    ) {
        viewModelScope.launch {
            val sourceConversation = repository.getConversation(conversationId) ?: return@launch
            // A null result from createBranchConversation leaves the current selection and
            // destination untouched.
            val branchConversation = createBranchConversation(sourceConversation, messageId) ?: return@launch
            chromeState.update {
                it.copy(
                    activeConversationId = branchConversation.id,
                    destination = RootDestination.CHAT,
                )
            }
            AppEnvironment.refreshWidgets()
        }
    }

    fun sendMessage(text: String) {
        sendMessage(contentBlocks = listOf(MessageContentBlock.Text(text)))
    }

    fun sendMessage(text: String, replyToId: String?) {
        sendMessage(contentBlocks = listOf(MessageContentBlock.Text(text)), replyToId = replyToId)
    }

    fun sendMessage(contentBlocks: List<MessageContentBlock>) {
        sendMessage(contentBlocks = contentBlocks, replyToId = null)
    }

    fun sendMessage(contentBlocks: List<MessageContentBlock>, replyToId: String?) {
        // Without an active conversation the message is dropped silently.
        val conversationId = uiState.value.activeConversationId ?: return
        val normalizedBlocks = normalizeContentBlocks(contentBlocks)
        // Input that normalizes to no blocks is not sent.
        if (normalizedBlocks.isEmpty()) return

        // Only the first text block is checked for a directive; later text blocks never trigger
        // one.
        val textBlock = normalizedBlocks.firstOrNull { it is MessageContentBlock.Text } as? MessageContentBlock.Text
        val directive = textBlock?.let { directiveParser.parse(it.text) }

        // A directive bypasses auto-routing, the watchdog and the runtime send, leaving the whole
        // message to handleDirective.
        if (directive != null) {
            viewModelScope.launch {
                handleDirective(directive, conversationId, normalizedBlocks, replyToId)
            }
        } else {
            viewModelScope.launch {
                // Auto-routing runs before the runtime send so any route change it applies is in
                // place when the message goes out.
                maybeApplyAutoRoute(conversationId, textBlock?.text)
                notifyWatchdog(conversationId, normalizedBlocks)
                runtime.sendMessage(conversationId, normalizedBlocks, replyToId)
                AppEnvironment.refreshWidgets()
            }
        }
    }
}
