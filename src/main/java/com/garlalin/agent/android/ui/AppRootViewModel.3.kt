package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.AppSettingsStore
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Owns the root chrome state (destination, active conversation, consent flag) and routes
 * conversation edits to the repository, refreshing widgets after changes they may display.
 */
class AppRootViewModel : ViewModel() {
    private val repository = ConversationRepository()
    private val settingsStore = AppSettingsStore()

    /**
     * Falls back to the first stored conversation when the repository has no active one; stays
     * null only when there are no conversations at all.
     */
    private val chromeState = MutableStateFlow(
        AppChromeState(
            activeConversationId = repository.activeConversationId.value
                ?: repository.snapshotConversations().firstOrNull()?.id
        )
    )

    fun acceptAiConsent() {
        settingsStore.update { it.copy(hasAcknowledgedAiConsent = true) }
        // Both the persisted settings and the in-memory chrome state are set, so the UI reflects
        // consent without rereading the store.
        chromeState.update { it.copy(hasAcknowledgedAiConsent = true) }
        AppEnvironment.refreshWidgets()
    }

    fun openSettings() {
        chromeState.update { it.copy(destination = RootDestination.SETTINGS) }
        // Each refresh is wrapped on its own so one failure neither blocks the others nor stops
        // navigation, which has already happened above.
        runCatching { refreshMeshSurface() }
        runCatching { refreshChannels() }
        runCatching { refreshAppUpdateStatus() }
    }

    fun openChat() {
        chromeState.update { it.copy(destination = RootDestination.CHAT) }
    }

    fun selectConversation(conversationId: String) {
        val previousConversationId = chromeState.value.activeConversationId
        // Work on the conversation being left runs only on a real switch; reselecting the same
        // one, or selecting with none active, skips it.
        if (previousConversationId != null && previousConversationId != conversationId) {
            repository.getConversation(previousConversationId)?.let { previousConversation ->
                viewModelScope.launch {
                    // Launched rather than awaited, so the destination and active id update below
                    // happen at once, before this finishes.
                    selectConversationInternal(previousConversation)
                }
            }
            runCatching { AppEnvironment.chatWatchdog.conversationDidChange() }
        }
        chromeState.update {
            it.copy(
                destination = RootDestination.CHAT,
                activeConversationId = conversationId
            )
        }
    }

    fun createConversation() {
        viewModelScope.launch {
            createConversationInternal()
        }
    }

    fun setConversationPinned(conversationId: String, isPinned: Boolean) {
        viewModelScope.launch {
            val conversation = repository.getConversation(conversationId) ?: return@launch
            repository.upsertConversation(conversation.copy(isPinned = isPinned))
            AppEnvironment.refreshWidgets()
        }
    }

    fun saveConversationFolder(conversationId: String, folder: String?) {
        viewModelScope.launch {
            saveConversationFolderInternal(conversationId, folder)
        }
    }

    fun renameConversation(conversationId: String, title: String) {
        viewModelScope.launch {
            renameConversationInternal(conversationId, title)
        }
    }

    fun createChatFolder(folderName: String) {
        // Blank or whitespace-only names are ignored; stored names are trimmed.
        val normalized = folderName.trim()
        if (normalized.isEmpty()) return
        settingsStore.update { snapshot ->
            snapshot.copy(chatFolders = snapshot.chatFolders + normalized)
        }
    }

    fun deleteChatFolder(folderName: String) {
        val normalized = folderName.trim()
        if (normalized.isEmpty()) return

        viewModelScope.launch {
            // Matching is case-insensitive, so deleting "work" also removes "Work" from the folder
            // list and from conversations.
            settingsStore.update { snapshot ->
                snapshot.copy(chatFolders = snapshot.chatFolders.filterNot { it.equals(normalized, ignoreCase = true) })
            }
            // Conversations filed under the removed folder lose their folder.
            repository.snapshotConversations()
                .filter { it.folder.equals(normalized, ignoreCase = true) }
                .forEach { conversation ->
                    repository.upsertConversation(conversation.copy(folder = null))
                }
            AppEnvironment.refreshWidgets()
        }
    }

    fun saveConversationSettings(conversationId: String, draft: ConversationSettingsDraft) {
        viewModelScope.launch {
            val conversation = repository.getConversation(conversationId) ?: return@launch
            repository.upsertConversation(
                conversation.copy(
                    systemPrompt = draft.systemPrompt,
                    modelOverride = draft.modelOverride,
                    memoryMode = draft.memoryMode,
                    enabledSkillNames = draft.enabledSkillNames,
                    enabledMcpServers = draft.enabledMcpServers
                )
            )
            refreshConversationSettings()
            AppEnvironment.refreshWidgets()
        }
    }

    fun clearConversationMessages(conversationId: String) {
        viewModelScope.launch {
            val conversation = repository.getConversation(conversationId) ?: return@launch
            repository.upsertConversation(
                conversation.copy(
                    updatedAt = Instant.now(),
                    messages = emptyList(),
                    lastError = null
                )
            )
            AppEnvironment.refreshWidgets()
        }
    }

}
