package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.runtime.ConversationRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.UUID

internal class AppRootViewModel(
    private val repository: ConversationRepository,
    private val storeController: StoreSurfaceController
) : ViewModel() {
    private val chromeState = MutableStateFlow(
        AppChromeState(activeConversationId = repository.snapshotConversations().firstOrNull()?.id)
    )
    private val dashboardRefreshToken = MutableStateFlow(0)
    private val conversationSettingsRefreshToken = MutableStateFlow(0)
    private val storeState = MutableStateFlow(storeController.initialState())

    /**
     * With startFreshChat set, a new conversation is always created and made active, even if one
     * is already active.
     */
    private suspend fun resolveLaunchConversationId(startFreshChat: Boolean): String {
        if (startFreshChat) {
            val conversation = repository.createConversation(Conversation())
            chromeState.update {
                it.copy(
                    selectedDestination = RootDestination.CHAT,
                    activeConversationId = conversation.id
                )
            }
            return conversation.id
        }
        // An existing active conversation is reused and the destination is left as it is. The chat
        // destination is only selected when a new conversation has to be created.
        return chromeState.value.activeConversationId ?: repository.createConversation(Conversation()).also { conversation ->
            chromeState.update {
                it.copy(
                    selectedDestination = RootDestination.CHAT,
                    activeConversationId = conversation.id
                )
            }
        }.id
    }

    /**
     * Text blocks are trimmed, and blocks left empty are dropped. Other block types pass through
     * unchanged.
     */
    private fun normalizeContentBlocks(contentBlocks: List<MessageContentBlock>): List<MessageContentBlock> {
        return contentBlocks.mapNotNull { block ->
            when (block) {
                is MessageContentBlock.Text -> block.text.trim().takeIf { it.isNotEmpty() }?.let(MessageContentBlock::Text)
                else -> block
            }
        }
    }

    private suspend fun createBranchConversation(sourceConversation: Conversation, messageId: String): Conversation? {
        val ordered = sourceConversation.sortedMessages
        val index = ordered.indexOfFirst { it.id == messageId }
        // Returns null when the message id is not in the source conversation.
        if (index < 0) return null
        // The copy includes the chosen message itself: an index of 2 copies three messages.
        val messagesToCopy = ordered.take(index + 1)
        // Every copied message gets a fresh id; replies are pointed at the copied ids.
        val idMap = messagesToCopy.associate { it.id to UUID.randomUUID().toString() }
        // A reply that points at a message past the branch point gets no id in idMap and becomes
        // null. Copies are never streaming, so a branch made while a message is still streaming
        // starts out settled.
        val copiedMessages = messagesToCopy.map { original ->
            original.copy(
                id = idMap.getValue(original.id),
                isStreaming = false,
                replyToId = original.replyToId?.let { idMap[it] }
            )
        }
        return repository.createConversation(
            Conversation(
                title = "Branch: ${sourceConversation.displayTitle}",
                systemPrompt = sourceConversation.systemPrompt,
                folder = sourceConversation.folder,
                enabledSkillNames = sourceConversation.enabledSkillNames,
                enabledMcpServers = sourceConversation.enabledMcpServers,
                modelOverride = sourceConversation.modelOverride,
                memoryMode = sourceConversation.memoryMode,
                parentConversationId = sourceConversation.id,
                branchFromMessageId = messageId,
                messages = copiedMessages
            )
        )
    }

    private suspend fun syncChannelConversation(state: ChannelSurfaceState): Conversation? {
        val selectedChatId = state.selectedChatId ?: return null
        // A configured channel with no active id cannot be synced. Every other browse source
        // shares one fixed relay config id.
        val channelConfigId = when (state.activeBrowseSource) {
            ChannelBrowseSource.CONFIGURED_CHANNEL -> state.activeConfiguredChannelId ?: return null
            else -> "__telegram_user_relay__"
        }
        val channelLabel = if (state.activeBrowseSource == ChannelBrowseSource.CONFIGURED_CHANNEL) {
            state.activeBrowseLabel?.ifBlank { null } ?: "Channel"
        } else {
            "Telegram"
        }
        // Falls back to the raw chat id when the chat is not listed or its name is blank, e.g.
        // "Telegram: 42".
        val title = state.chats.firstOrNull { it.id == selectedChatId }?.name
            ?.ifBlank { null }
            ?.let { "$channelLabel: $it" }
            ?: "$channelLabel: $selectedChatId"
        // Each imported message's id is derived from the chat id and its position in the list, so
        // ids only match across syncs when the chat id and the order stay the same.
        val importedMessages = state.messages.mapIndexed { index, message ->
            message.toChannelConversationMessage(selectedChatId, index)
        }
        // A conversation is matched to a chat by the config id and sender id together.
        val existingConversation = repository.snapshotConversations().firstOrNull {
            it.channelConfigId == channelConfigId && it.channelSenderId == selectedChatId
        }
        if (existingConversation == null) {
            return repository.createConversation(
                Conversation(
                    channelConfigId = channelConfigId,
                    channelSenderId = selectedChatId,
                    title = title,
                    messages = importedMessages
                )
            )
        }

        // Keep local messages, relay messages missing from the new import, then the import itself.
        val mergedMessages = (existingConversation.messages
            .filterNot { it.id.startsWith("__telegram_relay_message__:") }
             + existingConversation.messages.filter { msg ->
            msg.id.startsWith("__telegram_relay_message__:") &&
                 importedMessages.none { imported -> imported.id == msg.id }
        } + importedMessages)
             .distinctBy { it.id }
             .sortedBy { it.createdAt }
        val updatedConversation = existingConversation.copy(
            title = title,
            channelConfigId = channelConfigId,
            channelSenderId = selectedChatId,
            messages = mergedMessages
        )
        repository.upsertConversation(updatedConversation)
        return updatedConversation
    }

    /**
     * Bumping the counter changes its value every time, so collectors see a new emission even when
     * nothing else changed.
     */
    private fun refreshDashboard() {
        dashboardRefreshToken.update { it + 1 }
    }

    private fun refreshConversationSettings() {
        conversationSettingsRefreshToken.update { it + 1 }
    }

    /**
     * Rebuilds isInstalled for every item from the controller's installed names. It also clears
     * the error and the pending item.
     */
    private fun refreshStoreInstalledState(statusMessage: String? = null) {
        val installedNames = storeController.installedNames()
        storeState.update { state ->
            state.copy(
                statusMessage = statusMessage,
                errorMessage = null,
                pendingItemName = null,
                items = state.items.map { item ->
                    item.copy(isInstalled = installedNames.contains(item.name))
                }
            )
        }
    }
}
