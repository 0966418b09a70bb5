package com.garlalin.agent.android.ui

import android.app.Activity
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.isLoggedIn
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class AppRootViewModel(
) : ViewModel() {
    private val settingsStore: AppSettingsStore = AppEnvironment.settingsStore
    internal val repository: ConversationRepository = AppEnvironment.conversationRepository
    internal val runtime: AgentRuntimeContract = AppEnvironment.agentRuntime
    private val authSessionManager: AuthSessionManager = AppEnvironment.authSessionManager
    private val billingManager: BillingManager = AppEnvironment.billingManager

    internal val chromeState = MutableStateFlow(AppChromeState())
    private val accountState = MutableStateFlow(AccountSurfaceState())
    private var oauthJob: Job? = null

    fun purchaseWithPlayBilling(activity: Activity?, plan: String) {
        viewModelScope.launch {
            billingManager.purchase(activity, plan)
            AppEnvironment.refreshWidgets()
        }
    }

    fun deleteAccount() {
        // Cancel any pending OAuth flow first so it cannot complete and sign the user back in
        // after the account is gone.
        oauthJob?.cancel()
        oauthJob = null
        runAccountAction {
            authSessionManager.deleteAccount()
            clearLocalAgentData()
            accountState.update { AccountSurfaceState() }
        }
    }

    fun logout() {
        oauthJob?.cancel()
        oauthJob = null
        authSessionManager.logout()
        accountState.update { AccountSurfaceState() }
        AppEnvironment.refreshWidgets()
    }

    private suspend fun clearLocalAgentData() {
        repository.snapshotConversations().forEach { conversation ->
            repository.deleteConversation(conversation.id)
        }
        // Clearing memory is best effort: a failure here is swallowed so the account deletion
        // still reports success.
        runCatching {
            AppEnvironment.memoryStore.clear()
        }
    }

    /**
     * Runs an account request off the main thread, showing a working state until it succeeds or
     * fails.
     */
    private fun runAccountAction(
        restorePlayEntitlements: Boolean = false,
        action: suspend () -> Any?,
    ) {
        viewModelScope.launch {
            accountState.update { it.copy(isWorking = true, error = null) }
            // Any exception thrown by the action is caught here, so a failed request clears
            // isWorking instead of leaving the surface stuck in a working state.
            runCatching { action() }
                .onSuccess {
                    // Purchases are restored only when restore was requested and the session is
                    // still logged in after the action, because an action such as delete leaves no
                    // account to attach them to.
                    if (restorePlayEntitlements && settingsStore.snapshot().isLoggedIn) {
                        runCatching { billingManager.restorePurchases() }
                    }
                    AppEnvironment.refreshWidgets()
                    accountState.update { it.copy(isWorking = false, error = null) }
                }
                .onFailure { error ->
                    accountState.update {
                        // A failure whose exception has no message still sets a non-null error, so
                        // the UI always has text to show.
                        it.copy(isWorking = false, error = error.message ?: "Account request failed.")
                    }
                }
        }
    }

    internal suspend fun createConversationInternal() {
        val conversation = repository.createConversation(Conversation())
        chromeState.update {
            it.copy(
                destination = RootDestination.CHAT,
                conversationId = conversation.id,
            )
        }
        AppEnvironment.refreshWidgets()
    }

    internal suspend fun handleLaunchOpenConversation(conversationId: String) {
        if (repository.getConversation(conversationId) != null) {
            selectConversation(conversationId)
        } else {
            // An unknown or deleted conversation id still opens the chat screen, keeping whatever
            // conversation was selected before.
            chromeState.update { it.copy(destination = RootDestination.CHAT) }
        }
    }

    internal suspend fun handleLaunchPrompt(prompt: String, startFreshChat: Boolean) {
        handleLaunchContentBlocks(
            contentBlocks = listOf(MessageContentBlock.Text(prompt)),
            startFreshChat = startFreshChat,
        )
    }

    internal suspend fun handleLaunchContentBlocks(
        contentBlocks: List<MessageContentBlock>,
        startFreshChat: Boolean,
    ) {
        val normalizedBlocks = normalizeContentBlocks(contentBlocks)
        // Input that normalizes to nothing sends no message and creates or selects no
        // conversation.
        if (normalizedBlocks.isEmpty()) {
            return
        }
        val targetConversationId = resolveLaunchConversationId(startFreshChat)
        // The watchdog is notified before sending, with the same conversation id and blocks that
        // the runtime receives.
        notifyWatchdog(targetConversationId, normalizedBlocks)
        runtime.sendMessage(
            targetConversationId,
            normalizedBlocks,
            null,
        )
        AppEnvironment.refreshWidgets()
    }
}
