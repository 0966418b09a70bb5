/*
 * Backs the app's root screens with one view model: user actions become writes to the settings
 * store, the conversation repository, the agent runtime, the account and billing managers and the
 * surface controllers, and their results are folded back into a single uiState. Five flows build
 * baseUiState, four more are laid over it in surfaceUiState, and uiState adds dashboard and
 * conversation-settings snapshots. Those two snapshots are pulled from controllers again each time
 * one of two counter flows is bumped. The view model owns chromeState plus the account, store,
 * mesh and channel state flows. Many actions launch on viewModelScope, set a busy or loading flag,
 * call a collaborator, then write the success or the error back into one of these flows. Typed
 * chat text goes through directive parsing and intent routing before it reaches the runtime, while
 * launch commands go straight to the runtime.
 */
package com.garlalin.agent.android.ui

import android.app.Activity
import android.content.Context
import android.text.format.DateUtils
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.a2ui.A2UiEventBus
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.account.GoogleSignInHelper
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.billing.BillingUiState
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.core.config.providerDefaults
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.Directive
import com.garlalin.agent.android.runtime.DirectiveParser
import com.garlalin.agent.android.runtime.DirectiveResult
import com.garlalin.agent.android.runtime.ThinkingLevel
import com.garlalin.agent.android.runtime.resolveBaseUrl
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.isLoggedIn
import com.garlalin.agent.android.tools.ProactiveToolStats
import com.garlalin.agent.android.tools.ProactiveToolStatus as ManagerToolStatus
import com.garlalin.agent.android.update.AppUpdateChecker
import com.garlalin.agent.android.update.AppUpdateUiState
import com.garlalin.agent.android.voice.WakeWordCommandBus
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Every message id built by toChannelConversationMessage starts with this prefix.
 * syncChannelConversation matches the same literal string to tell imported channel messages apart
 * from messages created locally in the same conversation.
 */
private const val RELAY_IMPORTED_MESSAGE_PREFIX = "__telegram_relay_message__:"

/**
 * parseRelayMessageInstant tries these in order: a zoned ISO instant first, then a local date-time
 * with seconds, then one with minutes only. It reads the two local patterns as UTC.
 */
private val relayDateTimeFormatters = listOf(
    DateTimeFormatter.ISO_INSTANT,
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
    DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"),
)

/**
 * Coordinator for app-level UI state: the root chrome (destination, active conversation, consent),
 * conversation edits routed to the repository, sends to the agent runtime, and the settings,
 * store, mesh, channel and account surfaces. Widgets are refreshed after changes they may display.
 */
@Suppress("TooManyFunctions", "LargeClass")
class AppRootViewModel(
    private val settingsStore: AppSettingsStore,
    internal val repository: ConversationRepository,
    internal val runtime: AgentRuntimeContract,
    private val authSessionManager: AuthSessionManager,
    private val billingManager: BillingManager,
    private val updateChecker: AppUpdateChecker,
    private val dashboardController: SettingsDashboardController,
    private val storeController: StoreSurfaceController,
    private val conversationSettingsController: ConversationSettingsController =
        DefaultConversationSettingsController,
    private val meshController: MeshSurfaceController = DefaultMeshSurfaceController,
    private val channelController: ChannelSurfaceController = DefaultChannelSurfaceController(),
    private val launchCommands: Flow<AppLaunchCommand> = AppLaunchCommandBus.commands,
    private val wakeWordCommands: Flow<String> = WakeWordCommandBus.commands,
) : ViewModel() {

    // No-argument constructor that takes its collaborators from AppEnvironment. The mesh and
    // channel controllers and both command flows keep their parameter defaults.
    constructor() : this(
        AppEnvironment.settingsStore,
        AppEnvironment.repository,
        AppEnvironment.runtime,
        AppEnvironment.authSessionManager,
        AppEnvironment.billingManager,
        AppEnvironment.updateChecker,
        DefaultSettingsDashboardController,
        DefaultStoreSurfaceController,
        DefaultConversationSettingsController,
    )

    // Filled synchronously from the settings snapshot and the first stored conversation, so the UI
    // has values before any flow emits. combineBaseUiState reads both consent flags from here, not
    // from settings, so completeOnboarding and acceptAiConsent must write here as well as to the
    // store.
    internal val chromeState = MutableStateFlow(
        AppChromeState(
            hasCompletedOnboarding = settingsStore.snapshot().hasCompletedOnboarding,
            hasAcceptedAiConsent = settingsStore.snapshot().hasAcceptedAiConsent,
            activeConversationId = repository.snapshotConversations().firstOrNull()?.id,
        ),
    )
    // Holds the account busy flag, the last account error and pendingExternalUrl.
    // pendingExternalUrl is shared by checkout, web sign-in and the app update store link, and
    // consumePendingExternalUrl clears it.
    private val accountState = MutableStateFlow(AccountSurfaceState())
    // Counter whose value is never read. Bumping it makes uiState's combine run again, which takes
    // a new dashboard snapshot, because the dashboard controller is only read through snapshot
    // calls.
    private val dashboardRefreshToken = MutableStateFlow(0)
    // Same counter technique as dashboardRefreshToken, used for the conversation settings
    // snapshot.
    private val conversationSettingsRefreshToken = MutableStateFlow(0)
    private val storeState = MutableStateFlow(StoreSurfaceState())
    // Only ever replaced with a fresh meshController.snapshot result, never copied from its
    // previous value. refreshMeshSurface passes the old pending pairing and messages in explicitly
    // to keep them.
    private val meshState = MutableStateFlow(MeshSurfaceState())
    /**
     * Every channel action below follows the same order: set loading and clear the old error, call
     * the controller with the current snapshot, then replace the state on success or merge in an
     * error on failure, with a fixed message when the exception has none.
     */
    private val channelState = MutableStateFlow(ChannelSurfaceState())
    // The sign-in coroutine that is running, if any. startGoogleSignIn cancels it before starting
    // another, and logout and deleteAccount cancel it and drop the reference, so at most one
    // sign-in is tracked.
    private var oauthJob: Job? = null

    // First layer of the UI state: an emission from chrome, settings, conversations, account or
    // billing rebuilds it. The initial value is built from synchronous snapshots, so with eager
    // sharing .value is already complete when the view model is constructed.
    private val baseUiState = combine(
        chromeState,
        settingsStore.settings,
        repository.observeConversations(),
        accountState,
        billingManager.state,
    ) { chrome, settings, conversations, account, billing ->
        combineBaseUiState(chrome, settings, conversations, account, billing)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = combineBaseUiState(
            chrome = chromeState.value,
            settings = settingsStore.snapshot(),
            conversations = repository.snapshotConversations(),
            account = accountState.value,
            billing = billingManager.state.value,
        ),
    )

    // Overlays the store, mesh, channel and update surfaces on the base state.
    private val surfaceUiState = combine(
        baseUiState,
        storeState,
        meshState,
        channelState,
        updateChecker.state,
    ) { base, store, mesh, channel, appUpdate ->
        combineSurfaceUiState(base, store, mesh, channel, appUpdate)
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = combineSurfaceUiState(
            base = baseUiState.value,
            store = storeState.value,
            mesh = meshState.value,
            channels = channelState.value,
            appUpdate = updateChecker.state.value,
        ),
    )

    // Top layer: the dashboard and conversation settings snapshots are taken again on every
    // upstream change and on every bump of either refresh token. The token values themselves are
    // discarded.
    val uiState: StateFlow<AppRootUiState> = combine(
        surfaceUiState,
        dashboardRefreshToken,
        conversationSettingsRefreshToken,
    ) { base, _, _ ->
        val activeProvider = activeProvider(base)
        // The dashboard snapshot also receives the conversation count, so adding or deleting a
        // conversation updates it without a token bump. Conversation settings receive the active
        // provider, which is null when activeProviderId matches no provider.
        base.copy(
            dashboard = dashboardController.snapshot(base.settings, base.billing, base.conversations.size),
            conversationSettings = conversationSettingsController.snapshot(activeProvider),
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = surfaceUiState.value.copy(
            dashboard = dashboardController.snapshot(
                settings = surfaceUiState.value.settings,
                billing = surfaceUiState.value.billing,
                conversationCount = surfaceUiState.value.conversations.size,
            ),
            conversationSettings = conversationSettingsController.snapshot(
                activeProvider = activeProvider(surfaceUiState.value),
            ),
        ),
    )
    // Exposes the runtime's run-state flow as it is, without copying or combining it.
    val runStates: StateFlow<Map<String, ConversationRunState>> = runtime.runStates

    /**
     * Declared before the init block: a launch command kept from before this view model existed
     * is handled while init runs, and its send may reach the parser.
     */
    private val directiveParser = DirectiveParser()

    // Runs once per view model. The product list and the update status are fetched once at
    // creation. The three collectors keep running until viewModelScope is cancelled.
    init {
        viewModelScope.launch {
            billingManager.refreshProducts()
        }
        viewModelScope.launch {
            updateChecker.check()
        }
        // Handle launch commands issued from outside the ViewModel.
        viewModelScope.launch {
            // Every emitted command is handled, including ones sent before this ViewModel existed
            // (AppLaunchCommandBus keeps them until collected), as long as this ViewModel is alive.
            launchCommands.collect(AppLaunchCommandCollector(this@AppRootViewModel))
        }
        viewModelScope.launch {
            A2UiEventBus.events.collect(A2UiEventCollector(this@AppRootViewModel))
        }
        viewModelScope.launch {
            wakeWordCommands.collect(InputTextCollector(this@AppRootViewModel))
        }
    }

    // The flag is stored in settings so it survives restarts, and mirrored into chromeState
    // because the UI reads it from there.
    fun completeOnboarding() {
        settingsStore.update { it.copy(hasCompletedOnboarding = true) }
        chromeState.update { it.copy(hasCompletedOnboarding = true) }
        AppEnvironment.refreshWidgets()
    }

    // Rebuilds the root state from the five inputs; the destination and both consent flags come
    // from chromeState. For example, an active id "b" with conversations [a, c] yields "a", and an
    // empty list yields null.
    private fun combineBaseUiState(
        chrome: AppChromeState,
        settings: AppSettingsSnapshot,
        conversations: List<Conversation>,
        account: AccountSurfaceState,
        billing: BillingUiState,
    ): AppRootUiState = AppRootUiState(
        hasCompletedOnboarding = chrome.hasCompletedOnboarding,
        hasAcceptedAiConsent = chrome.hasAcceptedAiConsent,
        destination = chrome.destination,
        conversations = conversations,
        // Falls back to the first conversation when the selected one is no longer listed.
        activeConversationId = chrome.activeConversationId?.takeIf { current ->
            conversations.any { it.id == current }
        } ?: conversations.firstOrNull()?.id,
        settings = settings,
        isAccountBusy = account.isBusy,
        accountErrorMessage = account.errorMessage,
        pendingExternalUrl = account.pendingExternalUrl,
        billing = billing,
    )

    private fun combineSurfaceUiState(
        base: AppRootUiState,
        store: StoreSurfaceState,
        mesh: MeshSurfaceState,
        channels: ChannelSurfaceState,
        appUpdate: AppUpdateUiState,
    ): AppRootUiState {
        // Replaces only the four surface fields; everything else is kept from the base state.
        return base.copy(
            store = store,
            mesh = mesh,
            channels = channels,
            appUpdate = appUpdate,
        )
    }

    // ---- Navigation, conversations and folders ----

    fun acceptAiConsent() {
        // Same two writes as completeOnboarding: the stored flag for later launches and
        // chromeState for the screen now showing.
        settingsStore.update { it.copy(hasAcceptedAiConsent = true) }
        chromeState.update { it.copy(hasAcceptedAiConsent = true) }
        AppEnvironment.refreshWidgets()
    }

    // The destination switches first. Each refresh is wrapped on its own, so one that throws
    // synchronously does not stop the others or undo the navigation.
    fun openSettings() {
        chromeState.update { it.copy(destination = RootDestination.SETTINGS) }
        runCatching { refreshMeshSurface() }
        runCatching { refreshChannels() }
        runCatching { refreshAppUpdateStatus() }
        runCatching { refreshProactiveTools() }
    }

    fun openChat() {
        chromeState.update { it.copy(destination = RootDestination.CHAT) }
    }

    fun selectConversation(conversationId: String) {
        // Read from chromeState, so this is the raw selection, without the first-conversation
        // fallback that uiState applies.
        val previousConversationId = chromeState.value.activeConversationId
        // Only moving to a different conversation triggers the summary of the one being left and
        // the watchdog notice. Selecting the same id again just switches to chat.
        if (previousConversationId != null && previousConversationId != conversationId) {
            repository.getConversation(previousConversationId)?.let { previousConversation ->
                viewModelScope.launch {
                    selectConversationInternal(previousConversation)
                }
            }
            // A watchdog error is dropped, so the selection below still happens.
            runCatching { AppEnvironment.chatWatchdog.conversationDidChange() }
        }
        // Destination and id change in one update, so observers never see the new id paired with
        // the old destination.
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
            // A conversation id that the repository does not return makes this a no-op; the other
            // edit actions below use the same guard.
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
        // The name is trimmed and blank names are ignored. This runs synchronously, so
        // saveConversationFolderInternal has the folder registered before it refreshes widgets.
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
            // Folder names are compared ignoring case. Deleting "work" also removes a stored
            // "Work", and conversations filed as "WORK" are unfiled below.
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
            // Bumps the token so uiState takes a new conversation settings snapshot that reflects
            // the write just made.
            refreshConversationSettings()
            AppEnvironment.refreshWidgets()
        }
    }

    fun clearConversationMessages(conversationId: String) {
        viewModelScope.launch {
            val conversation = repository.getConversation(conversationId) ?: return@launch
            // Keeps the conversation and its settings. Only the messages are dropped, and
            // updatedAt moves to the current time.
            repository.upsertConversation(
                conversation.copy(
                    updatedAt = Instant.now(),
                    messages = emptyList(),
                )
            )
            AppEnvironment.refreshWidgets()
        }
    }

    // ---- Conversation actions run from selectConversation, saveConversationFolder and renameConversation ----

    private suspend fun selectConversationInternal(previousConversation: Conversation) {
        // A summarizer failure is dropped, so switching conversations never depends on it.
        runCatching { AppEnvironment.conversationSummarizer.summarizeIfNeeded(previousConversation) }
    }

    private suspend fun saveConversationFolderInternal(conversationId: String, folder: String?) {
        // A null or whitespace-only folder becomes null, which means unfiled; "  Work " is stored
        // as "Work".
        val normalizedFolder = folder?.trim()?.takeIf { it.isNotEmpty() }
        repository.getConversation(conversationId)?.let { conversation ->
            repository.upsertConversation(conversation.copy(folder = normalizedFolder))
            // A named folder is also passed to createChatFolder, so the settings folder list
            // includes it.
            if (normalizedFolder != null) {
                createChatFolder(normalizedFolder)
            }
            AppEnvironment.refreshWidgets()
        }
    }

    private suspend fun renameConversationInternal(conversationId: String, title: String) {
        val normalizedTitle = title.trim()
        // Blank titles are ignored rather than clearing the title; other titles are stored
        // trimmed.
        if (normalizedTitle.isEmpty()) {
            return
        }
        repository.getConversation(conversationId)?.let { conversation ->
            repository.upsertConversation(conversation.copy(title = normalizedTitle))
            AppEnvironment.refreshWidgets()
        }
    }

    // ---- Delete, model override, branch and send ----

    fun deleteConversation(conversationId: String) {
        viewModelScope.launch {
            // Deletion comes first. The selection only moves when the deleted conversation was the
            // one chromeState had selected.
            repository.deleteConversation(conversationId)
            if (chromeState.value.activeConversationId != conversationId) {
                AppEnvironment.refreshWidgets()
                return@launch
            }

            // The deleted id is filtered out again in case the snapshot still lists it; the first
            // remaining conversation becomes active.
            val nextConversationId = repository.snapshotConversations()
                .filterNot { it.id == conversationId }
                .firstOrNull()
                ?.id

            if (nextConversationId != null) {
                chromeState.update { it.copy(activeConversationId = nextConversationId) }
            } else {
                // When nothing is left, a fresh conversation is created, so the chat always has a
                // conversation to show.
                val newConversation = repository.createConversation()
                chromeState.update { it.copy(activeConversationId = newConversation.id) }
            }

            AppEnvironment.refreshWidgets()
        }
    }

    fun setConversationModelOverride(conversationId: String, modelOverride: String?) {
        viewModelScope.launch {
            val conversation = repository.getConversation(conversationId) ?: return@launch
            // A null or whitespace-only override is stored as null, which clears it; "  m1 " is
            // stored as "m1".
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
            // A message id that is not in the source conversation gives null, and nothing changes.
            val branchConversation = createBranchConversation(sourceConversation, messageId) ?: return@launch
            // The new branch becomes the active conversation and the chat screen opens on it.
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
        // Uses uiState's active id, which already falls back to the first conversation. With no
        // conversations at all, the send is dropped.
        val conversationId = uiState.value.activeConversationId ?: return
        val normalizedBlocks = normalizeContentBlocks(contentBlocks)
        // Blocks are trimmed and empty text is removed first, so a send containing only whitespace
        // does nothing.
        if (normalizedBlocks.isEmpty()) return

        // Only the first text block is checked for a directive; any later text blocks are sent as
        // they are.
        val textBlock = normalizedBlocks.firstOrNull { it is MessageContentBlock.Text } as? MessageContentBlock.Text
        val directive = textBlock?.let { directiveParser.parse(it.text) }

        // Directives and plain messages take separate paths, and only the plain path goes through
        // auto-routing.
        if (directive != null) {
            viewModelScope.launch {
                handleDirective(directive, conversationId, normalizedBlocks, replyToId)
            }
        } else {
            viewModelScope.launch {
                // Auto-routing runs before the send, so an agent switch it makes is stored on the
                // conversation before the runtime receives this message.
                maybeApplyAutoRoute(conversationId, textBlock?.text)
                notifyWatchdog(conversationId, normalizedBlocks)
                runtime.sendMessage(conversationId, normalizedBlocks, replyToId)
                AppEnvironment.refreshWidgets()
            }
        }
    }

    // ---- Directives ----

    // Posts any direct reply, applies the directive, then forwards the remaining text (if any) to the runtime.
    private suspend fun handleDirective(result: DirectiveResult, conversationId: String, originalBlocks: List<MessageContentBlock>, replyToId: String?) {
        // A directive's own reply is stored as an assistant message directly, without going
        // through the runtime.
        result.directResponse?.let { responseText ->
            repository.appendMessage(
                conversationId = conversationId,
                message = Message(role = MessageRole.ASSISTANT, contentBlocks = listOf(MessageContentBlock.Text(responseText))),
            )
        }
        // A terminal directive ends here: its side effects are not applied and no text is sent.
        if (result.isTerminal) {
            AppEnvironment.refreshWidgets()
            return
        }
        // Side effects are applied before the leftover text is sent, so a model or agent change
        // already affects that message.
        processDirectiveSideEffects(conversationId, result.directive)
        val cleaned = result.cleanedMessage.trim()
        if (cleaned.isNotBlank()) {
            // The cleaned text replaces every original text block, and the non-text blocks follow
            // it. For example, [Text, X, Text] becomes [cleaned Text, X].
            val cleanedBlocks = listOf(MessageContentBlock.Text(cleaned)) + originalBlocks.filter { it !is MessageContentBlock.Text }
            notifyWatchdog(conversationId, cleanedBlocks)
            runtime.sendMessage(conversationId = conversationId, contentBlocks = cleanedBlocks, replyToId = replyToId)
        }
        AppEnvironment.refreshWidgets()
    }

    private suspend fun processDirectiveSideEffects(conversationId: String, directive: Directive?) {
        // Any other directive, or no directive at all, has no side effect here. Failures to set
        // the thinking level are dropped.
        when (directive) {
            is Directive.Think -> runCatching { AppEnvironment.thinkingLevelManager.setLevel(directive.level, conversationId) }
            is Directive.Model -> updateConversationModelOverride(conversationId, directive.model)
            is Directive.Agent -> updateConversationAgentOverride(conversationId, directive.agentId)
            is Directive.Elevated -> {
                // Elevated carries no level of its own: enabled maps to XHIGH and disabled maps to
                // OFF.
                val level = if (directive.enabled) ThinkingLevel.XHIGH else ThinkingLevel.OFF
                runCatching { AppEnvironment.thinkingLevelManager.setLevel(level, conversationId) }
            }
            is Directive.Verbose -> settingsStore.update {
                // Verbose changes the app-wide agent config, not just this conversation.
                it.copy(agentConfig = it.agentConfig.copy(showIntermediateSteps = directive.enabled))
            }
            else -> Unit
        }
    }

    // ---- Auto-routing ----

    private suspend fun maybeApplyAutoRoute(conversationId: String, messageText: String?) {
        // Only text is routed; a send without text keeps its agent.
        if (messageText.isNullOrBlank()) return
        // The router is read inside runCatching, so if reading it throws, routing is skipped and
        // the send still goes ahead.
        val intentRouter = runCatching { AppEnvironment.intentRouter }.getOrNull() ?: return
        val conv = repository.getConversation(conversationId)
        // A conversation without an agent, or one the repository does not return, counts as the
        // "default" agent.
        val currentAgentId = conv?.agentId ?: "default"
        val resolved = intentRouter.resolve(messageText, currentAgentId) ?: return
        // Routes below 0.3 confidence are ignored: 0.29 keeps the current agent and 0.3 switches.
        // A route that names the current agent writes nothing.
        if (resolved.confidence < 0.3 || resolved.agentId == currentAgentId) return
        updateConversationAgentOverride(conversationId, resolved.agentId)
    }

    private suspend fun updateConversationAgentOverride(conversationId: String, agentId: String?) {
        // Blank ids and "default" both become null, so the default agent is stored as no override;
        // " default " also maps to null once trimmed.
        val resolvedAgentId = agentId?.trim()?.takeIf { it.isNotEmpty() && it != "default" }
        val conversation = repository.getConversation(conversationId) ?: return
        // If the stored value already matches, the write is skipped.
        if (conversation.agentId == resolvedAgentId) return
        repository.updateConversation(conversationId, conversation.copy(agentId = resolvedAgentId))
    }

    private suspend fun updateConversationModelOverride(conversationId: String, model: String?) {
        // Blank model names become null, which clears the override, and an unchanged value is not
        // written again.
        val resolvedModel = model?.trim()?.takeIf { it.isNotEmpty() }
        val conversation = repository.getConversation(conversationId) ?: return
        if (conversation.modelOverride == resolvedModel) return
        repository.updateConversation(conversationId, conversation.copy(modelOverride = resolvedModel))
    }

    private fun notifyWatchdog(conversationId: String, blocks: List<MessageContentBlock>) {
        // Only the first text block is reported. Sends without text are not reported, and watchdog
        // errors are dropped.
        val text = blocks.filterIsInstance<MessageContentBlock.Text>().firstOrNull()?.text
        if (text.isNullOrBlank()) return
        runCatching { AppEnvironment.chatWatchdog.userDidSendMessage(conversationId, text) }
    }

    // ---- Settings / config ----

    fun setActiveProvider(providerId: String) { settingsStore.setActiveProvider(providerId) }

    fun saveProviderKey(providerId: String, apiKey: String) {
        // A blank key removes the provider's stored key. Anything else is stored trimmed, so " k "
        // becomes "k".
        settingsStore.update { s -> s.copy(providerKeys = if (apiKey.trim().isBlank()) s.providerKeys - providerId else s.providerKeys + (providerId to apiKey.trim())) }
    }

    fun saveProviderConfiguration(providerId: String, model: String, baseUrl: String, apiFormat: ApiFormat) {
        settingsStore.update { s ->
            val providers = s.providers.map { p ->
                if (p.id != providerId) return@map p
                // Only the provider with the matching id changes, and an unknown id leaves the
                // list as it was. A blank model or base URL falls back to the defaults for the
                // provider's type, which providerDefaults must contain because getValue requires
                // the entry. apiFormat is stored as given.
                val d = providerDefaults.getValue(p.type)
                p.copy(baseUrl = baseUrl.trim().ifBlank { d.defaultBaseUrl }, model = model.trim().ifBlank { d.defaultModel }, apiFormat = apiFormat)
            }
            s.copy(providers = providers)
        }
    }

    // A blank token is stored as null, which clears it; any other token is stored trimmed.
    fun saveAuthToken(token: String) { settingsStore.update { s -> s.copy(authToken = token.trim().takeIf { it.isNotBlank() }) } }

    // Same rule as the token: a blank value clears the custom server URL.
    fun saveCustomServerUrl(url: String) { settingsStore.update { s -> s.copy(customServerUrl = url.trim().takeIf { it.isNotBlank() }) } }

    // The region is stored as given; resolveBaseUrl combines it with the custom URL when
    // publishing.
    fun setRegion(region: String) { settingsStore.update { s -> s.copy(selectedRegion = region) } }

    fun saveSystemPrompt(systemPrompt: String) { settingsStore.update { s -> s.copy(agentConfig = s.agentConfig.copy(systemPrompt = systemPrompt)) } }

    fun setMemoryEnabled(enabled: Boolean) { settingsStore.update { s -> s.copy(agentConfig = s.agentConfig.copy(enableMemory = enabled)) } }

    fun updateAgentConfig(agentConfig: AgentConfig) { settingsStore.update { s -> s.copy(agentConfig = agentConfig) } }

    /** Stores settings the settings screens edit as a whole snapshot (capability providers, wake word). */
    fun updateSettings(settings: AppSettingsSnapshot) { settingsStore.update { settings } }

    // ---- Settings data management ----

    /** Clears the agent's long-term memory (settings' data management and the memory dashboard). */
    fun clearMemory() {
        // Runs synchronously; the dashboard is snapshotted again once the memory is cleared.
        AppEnvironment.memoryStore.clear()
        refreshDashboard()
        AppEnvironment.refreshWidgets()
    }

    /** Deletes every conversation and starts a fresh one, so the chat keeps an active conversation. */
    fun deleteAllConversations() {
        viewModelScope.launch {
            // Deletes one conversation at a time from a snapshot taken first. chromeState is then
            // pointed at the new conversation directly, not through deleteConversation's selection
            // logic.
            repository.snapshotConversations().forEach { conversation ->
                repository.deleteConversation(conversation.id)
            }
            val newConversation = repository.createConversation()
            chromeState.update { it.copy(activeConversationId = newConversation.id) }
            AppEnvironment.refreshWidgets()
        }
    }

    /** Deletes the sub-agent sessions, the conversations sessions_spawn files in the "__session__" folder. */
    fun clearSubagentHistory() {
        // Each match goes through deleteConversation, which launches its own coroutine, so if the
        // active conversation is among them the selection moves as it does for a single delete.
        // The folder is compared exactly, not ignoring case.
        repository.snapshotConversations().filter { it.folder == "__session__" }.forEach { deleteConversation(it.id) }
    }

    // ---- Proactive tools (AppEnvironment.proactiveToolManager) ----

    private val proactiveToolsState = MutableStateFlow<List<ProactiveToolInfo>>(emptyList())

    /** The scripted tools in proactive mode with the manager's run stats; read on opening settings and after start/stop. */
    val proactiveTools: StateFlow<List<ProactiveToolInfo>> get() = proactiveToolsState

    fun refreshProactiveTools() {
        // Stats are read once and looked up by tool name; a tool with no entry gets a default
        // ProactiveToolStats.
        val stats = AppEnvironment.proactiveToolManager.snapshotStats()
        // Only scripted tools flagged as proactive are listed, and the whole list is replaced on
        // each refresh.
        proactiveToolsState.value = AppEnvironment.listScriptedTools().filter { it.isProactive }.map { tool ->
            val toolStats = stats[tool.name] ?: ProactiveToolStats()
            // The manager's status is matched to the UI enum by name, ignoring case, so the UI
            // enum needs an entry for every manager status because first throws otherwise. A
            // missing interval shows as 30 seconds. lastCheckAgo is a relative-time string fixed
            // at refresh time.
            ProactiveToolInfo(
                name = tool.name,
                description = tool.description,
                status = ProactiveToolStatus.entries.first { it.name.equals(toolStats.status.name, ignoreCase = true) },
                isRunning = toolStats.status == ManagerToolStatus.RUNNING,
                intervalSeconds = tool.proactiveIntervalSeconds ?: 30,
                runCount = toolStats.runCount,
                alertCount = toolStats.alertCount,
                errorCount = toolStats.errorCount,
                lastCheckAgo = toolStats.lastRunAt?.let { DateUtils.getRelativeTimeSpanString(it.toEpochMilli()).toString() },
                lastError = toolStats.lastError,
            )
        }
    }

    fun startProactiveTool(name: String) {
        // The list is refreshed only after start returns, so it shows the manager's status after
        // starting; stop works the same way.
        viewModelScope.launch { AppEnvironment.proactiveToolManager.start(name); refreshProactiveTools() }
    }

    fun stopProactiveTool(name: String) {
        viewModelScope.launch { AppEnvironment.proactiveToolManager.stop(name); refreshProactiveTools() }
    }

    // ---- Store publishing (the signed-in account's skills and tools, OkHttpMarketplacePublishService) ----

    fun publishSkill(request: MarketplaceSkillPublishRequest) =
        publishToStore { baseUrl, token -> OkHttpMarketplacePublishService().publishSkill(baseUrl, token, request) }

    fun publishTool(request: MarketplaceToolPublishRequest) =
        publishToStore { baseUrl, token -> OkHttpMarketplacePublishService().publishTool(baseUrl, token, request) }

    // A new publish service is built for each call, and the base URL and token are read when the
    // coroutine runs, not when publish is requested.
    private fun publishToStore(publish: suspend (String, String) -> Result<String>) {
        // Runs on the IO dispatcher; a missing auth token is sent as an empty string. Success
        // clears the error, while failure leaves the last status message in place next to the
        // error.
        viewModelScope.launch(Dispatchers.IO) {
            val settings = settingsStore.snapshot()
            publish(resolveBaseUrl(settings.selectedRegion, settings.customServerUrl), settings.authToken.orEmpty())
                .onSuccess { message -> storeState.update { it.copy(statusMessage = message, errorMessage = null) } }
                .onFailure { error -> storeState.update { it.copy(errorMessage = error.message ?: "Marketplace publish failed.") } }
        }
    }

    // ---- Settings toggles, store and mesh pairing ----

    fun toggleIntermediateSteps() {
        settingsStore.update { snapshot ->
            snapshot.copy(
                agentConfig = snapshot.agentConfig.copy(
                    showIntermediateSteps = !snapshot.agentConfig.showIntermediateSteps,
                ),
            )
        }
    }

    fun setToolEnabled(name: String, enabled: Boolean) {
        // The controller reports whether anything changed, and the dashboard is snapshotted again
        // only in that case.
        if (dashboardController.setToolEnabled(name, enabled)) {
            refreshDashboard()
        }
    }

    fun setSkillEnabled(name: String, enabled: Boolean) {
        // Refreshes both snapshots, unlike setToolEnabled, which refreshes only the dashboard.
        if (dashboardController.setSkillEnabled(name, enabled)) {
            refreshDashboard()
            refreshConversationSettings()
        }
    }

    /** A custom skill from the skills screen, installed as the marketplace installs skills. */
    fun addSkill(name: String, description: String, instructions: String, triggers: List<String>) {
        // Only the name is trimmed; the description, instructions and triggers are stored as
        // given. Unlike deleteSkill, the refresh runs without checking a result.
        AppEnvironment.installMarketplaceSkill(
            AndroidSkillDefinition(name = name.trim(), description = description, instructions = instructions, triggers = triggers),
        )
        refreshDashboard()
        refreshConversationSettings()
    }

    fun deleteSkill(name: String) {
        // Refreshes only when the uninstall reports that it removed something.
        if (AppEnvironment.uninstallMarketplaceSkill(name)) {
            refreshDashboard()
            refreshConversationSettings()
        }
    }

    fun deleteCustomTool(name: String) {
        if (AppEnvironment.uninstallMarketplaceTool(name)) refreshDashboard()
    }

    fun searchStore(query: String, type: String) {
        viewModelScope.launch {
            // Query and type are recorded and loading is set before the call, and the old messages
            // are cleared. The old items stay until results arrive.
            storeState.update {
                it.copy(query = query, selectedType = type, isLoading = true, statusMessage = null, errorMessage = null)
            }
            storeController.search(query = query, type = type)
                .onSuccess { results ->
                    storeState.update {
                        // On success the list is replaced. A message appears only for an empty
                        // result to a non-blank query, so an empty query with no results shows
                        // nothing.
                        it.copy(
                            isLoading = false,
                            items = results,
                            statusMessage = if (results.isEmpty() && query.isNotBlank()) {
                                "No marketplace results for '$query'."
                            } else {
                                null
                            },
                            errorMessage = null,
                        )
                    }
                }
                .onFailure { error ->
                    storeState.update {
                        // On failure the previous items stay visible together with the error.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Marketplace search failed.",
                        )
                    }
                }
        }
    }

    fun installStoreItem(request: MarketplaceInstallRequest) {
        viewModelScope.launch {
            storeState.update {
                // installingItemId marks the item being installed. Success clears it through
                // refreshStoreInstalledState, and failure clears it below.
                it.copy(installingItemId = request.item.id, statusMessage = null, errorMessage = null)
            }
            storeController.install(request)
                .onSuccess { statusMessage ->
                    refreshDashboard()
                    refreshConversationSettings()
                    refreshStoreInstalledState(statusMessage)
                }
                .onFailure { error ->
                    storeState.update {
                        it.copy(
                            installingItemId = null,
                            errorMessage = error.message ?: "Marketplace install failed.",
                        )
                    }
                }
        }
    }

    fun uninstallStoreItem(item: MarketplaceUiItem) {
        // Runs synchronously, with no loading flag and no installing marker.
        storeController.uninstall(item)
            .onSuccess { statusMessage ->
                refreshDashboard()
                refreshConversationSettings()
                refreshStoreInstalledState(statusMessage)
            }
            .onFailure { error ->
                storeState.update {
                    it.copy(errorMessage = error.message ?: "Marketplace uninstall failed.")
                }
            }
    }

    fun refreshMeshSurface() {
        // Takes a new controller snapshot, passes the current pending pairing and messages
        // through, and clears busy.
        val current = meshState.value
        meshState.value = meshController.snapshot(
            pendingPairing = current.pendingPairing,
            statusMessage = current.statusMessage,
            errorMessage = current.errorMessage,
            isBusy = false,
        )
    }

    fun startMeshPairing() {
        viewModelScope.launch {
            // The busy snapshot is taken without passing the previous pairing or messages.
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.startPairing()
                .onSuccess { pairing ->
                    meshState.value = meshController.snapshot(
                        pendingPairing = pairing,
                        statusMessage = "Pairing started. Scan the QR on the other device.",
                    )
                }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not start mesh pairing.",
                    )
                }
            // The dashboard is refreshed after either outcome, as in the other mesh actions below.
            refreshDashboard()
        }
    }

    fun checkMeshPairing() {
        // With no pending pairing there is nothing to check, and nothing is launched.
        val pending = meshState.value.pendingPairing ?: return
        viewModelScope.launch {
            meshState.value = meshController.snapshot(pendingPairing = pending, isBusy = true)
            meshController.checkPairing(pending.pairingId)
                .onSuccess { completed ->
                    meshState.value = if (completed) {
                        meshController.snapshot(statusMessage = "Pairing completed.")
                    } else {
                        meshController.snapshot(
                            pendingPairing = pending,
                            statusMessage = "Still waiting for the other device to finish pairing.",
                        )
                    }
                }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        pendingPairing = pending,
                        errorMessage = error.message ?: "Could not refresh mesh pairing status.",
                    )
                }
            refreshDashboard()
        }
    }

    fun completeMeshPairingFromQr(qrPayload: String) {
        val payload = qrPayload.trim()
        // A blank payload reports an error right away, without calling the controller.
        if (payload.isBlank()) {
            meshState.value = meshController.snapshot(
                errorMessage = "Paste or scan a mesh pairing QR payload first.",
            )
            return
        }
        viewModelScope.launch {
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.completePairingFromQr(payload)
                .onSuccess { statusMessage ->
                    meshState.value = meshController.snapshot(statusMessage = statusMessage)
                }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not complete mesh pairing from QR code.",
                    )
                }
            refreshDashboard()
        }
    }

    // ---- Mesh scan/unpair and channel browsing ----

    fun scanMeshPairingQr(useCamera: Boolean) {
        viewModelScope.launch {
            meshState.value = meshController.snapshot(isBusy = true)
            // useCamera is passed through to the controller; the outcome handling matches
            // completeMeshPairingFromQr.
            meshController.scanAndCompletePairing(useCamera = useCamera)
                .onSuccess { message -> meshState.value = meshController.snapshot(statusMessage = message) }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not scan mesh pairing QR code.",
                    )
                }
            refreshDashboard()
        }
    }

    fun unpairMesh() {
        viewModelScope.launch {
            meshState.value = meshController.snapshot(isBusy = true)
            meshController.unpair()
                .onSuccess { message -> meshState.value = meshController.snapshot(statusMessage = message) }
                .onFailure { error ->
                    meshState.value = meshController.snapshot(
                        errorMessage = error.message ?: "Could not unpair Device Mesh.",
                    )
                }
            refreshDashboard()
        }
    }

    fun refreshChannels() {
        viewModelScope.launch {
            // The state marked as loading here is the one passed to the controller as the previous
            // state.
            channelState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    statusMessage = null,
                )
            }
            // A thrown error and a failed result are both handled as one failure.
            runCatching { channelController.refresh(channelState.value) }
                .getOrElse { Result.failure(it) }
                .onSuccess { channelState.value = it }
                .onFailure { error ->
                    channelState.update {
                        // On failure the channels loaded last stay in place with the error.
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not load channels.",
                        )
                    }
                }
        }
    }

    fun openTelegramRelayChats() {
        viewModelScope.launch {
            channelState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    statusMessage = null,
                )
            }
            // The controller receives the state already marked as loading, so its result is copied
            // with isLoading cleared.
            channelController.openTelegramRelay(channelState.value)
                .onSuccess { state -> channelState.value = state.copy(isLoading = false) }
                .onFailure { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not load Telegram relay chats.",
                        )
                    }
                }
        }
    }

    fun openConfiguredChannel(channelId: String) {
        viewModelScope.launch {
            channelState.update {
                it.copy(
                    isLoading = true,
                    errorMessage = null,
                    statusMessage = null,
                )
            }
            // Same pattern as the relay, with the configured channel id passed along.
            channelController.openConfiguredChannel(channelId, channelState.value)
                .onSuccess { state -> channelState.value = state.copy(isLoading = false) }
                .onFailure { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not load configured channel chats.",
                        )
                    }
                }
        }
    }

    // ---- Channel chats and configured channels ----

    fun openChannelChat(chatId: String) {
        viewModelScope.launch {
            // Unlike the browse actions above, the status message is kept here; only the error is
            // cleared.
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            // On success the opened chat is mirrored into a local conversation and the chat screen
            // switches to it. If syncChannelConversation returns null, the channel state is still
            // updated but the screen stays where it is.
            channelController.openChat(chatId, channelState.value).fold(
                onSuccess = { updated ->
                    val synced = updated.copy(isLoading = false)
                    channelState.value = synced
                    syncChannelConversation(synced)?.let { conversation ->
                        chromeState.update {
                            it.copy(
                                destination = RootDestination.CHAT,
                                activeConversationId = conversation.id,
                            )
                        }
                        AppEnvironment.refreshWidgets()
                    }
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not load chat messages.",
                        )
                    }
                },
            )
        }
    }

    fun markChannelChatRead(chatId: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            // Marking a chat as read does not touch the mirrored local conversation.
            channelController.markRead(chatId, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not mark chat as read.",
                        )
                    }
                },
            )
        }
    }

    fun connectChannel(
        type: AndroidChannelType,
        name: String,
        credentials: Map<String, String>,
    ) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            // Only success refreshes the dashboard; disconnectChannel and setChannelEnabled follow
            // the same rule.
            channelController.connectChannel(type, name, credentials, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                    refreshDashboard()
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not connect channel.",
                        )
                    }
                },
            )
        }
    }

    fun disconnectChannel(channelId: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.disconnectChannel(channelId, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                    refreshDashboard()
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not remove channel.",
                        )
                    }
                },
            )
        }
    }

    fun setChannelEnabled(channelId: String, enabled: Boolean) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.setChannelEnabled(channelId, enabled, channelState.value).fold(
                onSuccess = { updated ->
                    channelState.value = updated.copy(isLoading = false)
                    refreshDashboard()
                },
                onFailure = { error ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = error.message ?: "Could not update channel state.",
                        )
                    }
                },
            )
        }
    }

    // ---- Telegram user auth ----

    fun startTelegramUserQrAuth() {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            // Each Telegram auth step below passes the current state as previous and stores the
            // controller's result, so nothing about the login is kept in this class between steps.
            channelController.startTelegramUserQrAuth(channelState.value)
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not start Telegram QR auth.",
                        )
                    }
                }
        }
    }

    fun checkTelegramUserQrAuth() {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            // Polling the QR status clears only the error and keeps the status message.
            channelController.checkTelegramUserQrAuth(channelState.value)
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not refresh Telegram QR status.",
                        )
                    }
                }
        }
    }

    fun startTelegramUserPhoneAuth(phone: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, statusMessage = null, errorMessage = null) }
            // The phone number is passed exactly as typed, without trimming; the code and password
            // steps do the same.
            channelController.startTelegramUserPhoneAuth(
                phone = phone,
                previous = channelState.value,
            )
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not start Telegram phone auth.",
                        )
                    }
                }
        }
    }

    fun submitTelegramUserCode(code: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.submitTelegramUserCode(
                code = code,
                previous = channelState.value,
            )
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not verify Telegram code.",
                        )
                    }
                }
        }
    }

    fun submitTelegramUserPassword(password: String) {
        viewModelScope.launch {
            channelState.update { it.copy(isLoading = true, errorMessage = null) }
            channelController.submitTelegramUserPassword(
                password = password,
                previous = channelState.value,
            )
                .onSuccess { channelState.value = it.copy(isLoading = false) }
                .onFailure { err ->
                    channelState.update {
                        it.copy(
                            isLoading = false,
                            errorMessage = err.message ?: "Could not submit Telegram 2FA password.",
                        )
                    }
                }
        }
    }

    // ---- Telegram disconnect and account ----

    fun disconnectTelegramUser() {
        viewModelScope.launch {
            // Only the status message is cleared before the call; an earlier error message stays.
            channelState.update {
                it.copy(
                    isLoading = true,
                    statusMessage = null,
                )
            }
            val result = channelController.disconnectTelegramUser(channelState.value)
            result.onSuccess { next ->
                channelState.value = next.copy(
                    isLoading = false,
                )
            }
            // The failure text is written to statusMessage, not errorMessage.
            result.onFailure { error ->
                channelState.update {
                    it.copy(
                        isLoading = false,
                        statusMessage = error.message ?: "Could not disconnect Telegram relay.",
                    )
                }
            }
        }
    }
    fun login(email: String, password: String) {
        // After a successful login, purchases are restored if the settings now show a logged-in
        // session; register does the same.
        runAccountAction(restorePlayEntitlements = true) {
            authSessionManager.login(email, password)
        }
    }

    fun register(email: String, password: String) {
        runAccountAction(restorePlayEntitlements = true) {
            authSessionManager.register(email, password)
        }
    }

    fun refreshAccount() {
        // The three calls run in order inside one action, so a failure in any of them skips the
        // rest and shows its message.
        runAccountAction {
            authSessionManager.refreshTokenIfNeeded()
            authSessionManager.syncSubscription()
            authSessionManager.fetchUsage()
        }
    }

    fun loadUsage() {
        runAccountAction {
            authSessionManager.fetchUsage()
        }
    }

    fun startTrial() {
        runAccountAction {
            authSessionManager.startTrial()
        }
    }

    fun openCheckout() {
        viewModelScope.launch {
            accountState.update { it.copy(isBusy = true, errorMessage = null) }
            // The checkout URL is not opened here. It is placed in pendingExternalUrl for the UI
            // to open.
            val result = runCatching { authSessionManager.fetchCheckoutUrl() }
            result.onSuccess { checkoutUrl ->
                accountState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = null,
                        pendingExternalUrl = checkoutUrl,
                    )
                }
            }
            result.onFailure { error ->
                accountState.update {
                    it.copy(
                        isBusy = false,
                        errorMessage = error.message ?: "Could not open checkout.",
                    )
                }
            }
        }
    }

    // ---- Google sign-in, app update and billing ----

    fun startGoogleSignIn(activityContext: Context?) {
        // Cancelling before relaunching keeps at most one sign-in running.
        oauthJob?.cancel()
        oauthJob = viewModelScope.launch {
            accountState.update { current ->
                current.copy(
                    isBusy = true,
                    errorMessage = null,
                )
            }
            runCatching {
                // Falls back to the browser OAuth flow when there is no activity context
                // or the native sign-in fails.
                if (activityContext != null) {
                    try {
                        // The native sign-in's ID token logs in directly. Any exception from this
                        // attempt falls through to the web flow below.
                        val googleResult = GoogleSignInHelper(activityContext).signIn(activityContext)
                        return@runCatching authSessionManager.loginWithGoogleIdToken(googleResult.idToken)
                    } catch (e: Exception) {
                        Log.w("GoogleSignIn", "Native sign-in failed, falling back to web OAuth", e)
                    }
                }
                // The web flow exposes its URL through pendingExternalUrl while busy stays true,
                // then completes with the pending state and two fixed numeric arguments.
                val pending = authSessionManager.startGoogleOAuth()
                accountState.update { current ->
                    current.copy(isBusy = true, errorMessage = null, pendingExternalUrl = pending.url)
                }
                authSessionManager.completeGoogleOAuth(pending.state, 300_000L, 2_000L)
            }.onSuccess {
                // Purchases are restored only for a logged-in session, and a restore failure does
                // not fail the sign-in.
                val snapshot = settingsStore.snapshot()
                if (snapshot.isLoggedIn()) {
                    runCatching { billingManager.restorePurchases() }
                }
                accountState.update { current ->
                    current.copy(isBusy = false, errorMessage = null)
                }
            }.onFailure { error ->
                Log.e("GoogleSignIn", "Sign-in failed", error)
                // runCatching also catches cancellation. Rethrowing it keeps a cancelled sign-in
                // from writing an error into account state, though it is still logged above.
                if (error is CancellationException) throw error
                accountState.update { current ->
                    current.copy(isBusy = false, errorMessage = error.message ?: "Google sign-in failed.")
                }
            }
        }
    }

    fun consumePendingExternalUrl() {
        // Clears the URL once the UI has taken it, so the same pendingExternalUrl is not handed
        // out twice.
        accountState.update { current ->
            current.copy(pendingExternalUrl = null)
        }
    }

    fun refreshAppUpdateStatus() {
        viewModelScope.launch {
            updateChecker.check()
        }
    }

    fun openAppUpdateStore() {
        // The store link goes through the same pendingExternalUrl as checkout and web sign-in.
        // Without a URL, nothing happens.
        val targetUrl = uiState.value.appUpdate.storeUrl ?: return
        accountState.update { current ->
            current.copy(errorMessage = null, pendingExternalUrl = targetUrl)
        }
    }

    fun skipAppUpdate() {
        // Skips whatever version uiState last reported, which may be null if no check has
        // finished.
        updateChecker.skipVersion(uiState.value.appUpdate.latestVersion)
    }

    fun refreshBillingCatalog() {
        viewModelScope.launch {
            billingManager.refreshProducts()
        }
    }

    fun restorePlayPurchases() {
        viewModelScope.launch {
            billingManager.restorePurchases()
            AppEnvironment.refreshWidgets()
        }
    }

    // ---- Purchase, account deletion, logout and launch commands ----

    fun purchaseWithPlayBilling(activity: Activity?, plan: String) {
        viewModelScope.launch {
            // The activity may be null and is passed through unchanged.
            billingManager.purchase(activity, plan)
            AppEnvironment.refreshWidgets()
        }
    }

    fun deleteAccount() {
        // Any sign-in is stopped first. Local conversations and memory are cleared only after the
        // server deletion returns without throwing.
        oauthJob?.cancel()
        oauthJob = null
        runAccountAction {
            authSessionManager.deleteAccount()
            clearLocalAgentData()
            // The account state is reset inside the action, and runAccountAction then clears busy
            // again on success.
            accountState.update { AccountSurfaceState() }
        }
    }

    fun logout() {
        oauthJob?.cancel()
        oauthJob = null
        // Runs synchronously and keeps local conversations, unlike deleteAccount.
        authSessionManager.logout()
        accountState.update { AccountSurfaceState() }
        AppEnvironment.refreshWidgets()
    }

    private suspend fun clearLocalAgentData() {
        // A memory clear failure is dropped, but a deletion failure propagates to runAccountAction
        // as an account error.
        repository.snapshotConversations().forEach { conversation ->
            repository.deleteConversation(conversation.id)
        }
        runCatching {
            AppEnvironment.memoryStore.clear()
        }
    }

    private fun runAccountAction(
        restorePlayEntitlements: Boolean = false,
        action: suspend () -> Any?,
    ) {
        // Shared by the account actions: set busy, run, and discard the result. On success,
        // widgets refresh before busy clears; on failure, the error message falls back to fixed
        // text.
        viewModelScope.launch {
            accountState.update { it.copy(isBusy = true, errorMessage = null) }
            runCatching { action() }
                .onSuccess {
                    if (restorePlayEntitlements && settingsStore.snapshot().isLoggedIn()) {
                        runCatching { billingManager.restorePurchases() }
                    }
                    AppEnvironment.refreshWidgets()
                    accountState.update { it.copy(isBusy = false, errorMessage = null) }
                }
                .onFailure { error ->
                    accountState.update {
                        it.copy(isBusy = false, errorMessage = error.message ?: "Account request failed.")
                    }
                }
        }
    }

    internal suspend fun createConversationInternal() {
        // Creates a conversation from a blank Conversation, then selects it and opens chat in one
        // update.
        val conversation = repository.createConversation(Conversation())
        chromeState.update {
            it.copy(
                destination = RootDestination.CHAT,
                activeConversationId = conversation.id,
            )
        }
        AppEnvironment.refreshWidgets()
    }

    internal suspend fun handleLaunchOpenConversation(conversationId: String) {
        // An unknown id just opens the chat screen and leaves the current selection.
        if (repository.getConversation(conversationId) != null) {
            selectConversation(conversationId)
        } else {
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
        // Normalized as in sendMessage, but launch sends skip directive parsing and auto-routing,
        // and always go without a reply id.
        val normalizedBlocks = normalizeContentBlocks(contentBlocks)
        if (normalizedBlocks.isEmpty()) {
            return
        }
        val targetConversationId = resolveLaunchConversationId(startFreshChat)
        notifyWatchdog(targetConversationId, normalizedBlocks)
        runtime.sendMessage(
            targetConversationId,
            normalizedBlocks,
            null,
        )
        AppEnvironment.refreshWidgets()
    }

    // ---- Launch targets, branches, channel sync and refresh tokens ----

    private suspend fun resolveLaunchConversationId(startFreshChat: Boolean): String {
        // A fresh chat always creates and selects a new conversation.
        if (startFreshChat) {
            val conversation = repository.createConversation(Conversation())
            chromeState.update {
                it.copy(
                    destination = RootDestination.CHAT,
                    activeConversationId = conversation.id
                )
            }
            return conversation.id
        }
        // Otherwise the raw chromeState selection is used without checking that it still exists; a
        // conversation is created only when the selection is null.
        return chromeState.value.activeConversationId ?: repository.createConversation(Conversation()).also { conversation ->
            chromeState.update {
                it.copy(
                    destination = RootDestination.CHAT,
                    activeConversationId = conversation.id
                )
            }
        }.id
    }

    private fun normalizeContentBlocks(contentBlocks: List<MessageContentBlock>): List<MessageContentBlock> {
        // Text blocks are trimmed and empty ones removed; other blocks pass unchanged. For
        // example, [Text " hi ", Text "  "] becomes [Text "hi"].
        return contentBlocks.mapNotNull { block ->
            when (block) {
                is MessageContentBlock.Text -> block.text.trim().takeIf { it.isNotEmpty() }?.let(MessageContentBlock::Text)
                else -> block
            }
        }
    }

    private suspend fun createBranchConversation(sourceConversation: Conversation, messageId: String): Conversation? {
        // Copies run through the chosen message inclusive, in sortedMessages order: a match at
        // index 2 copies the first three messages.
        val ordered = sourceConversation.sortedMessages
        val index = ordered.indexOfFirst { it.id == messageId }
        if (index < 0) return null
        val messagesToCopy = ordered.take(index + 1)
        // Every copied message gets a fresh id; replies are pointed at the copied ids.
        val idMap = messagesToCopy.associate { it.id to UUID.randomUUID().toString() }
        // A reply to a message outside the copied range becomes null, and streaming flags are
        // cleared on the copies.
        val copiedMessages = messagesToCopy.map { original ->
            original.copy(
                id = idMap.getValue(original.id),
                isStreaming = false,
                replyToId = original.replyToId?.let { idMap[it] }
            )
        }
        // The branch inherits the prompt, folder, skills, MCP servers, model and memory mode, and
        // records its parent conversation and the message it branched from.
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
        // With no selected chat, nothing is mirrored.
        val selectedChatId = state.selectedChatId ?: return null
        val channelConfigId = when (state.activeBrowseSource) {
            // A configured source with no channel id gives null; every other source shares the
            // fixed relay key.
            ChannelBrowseSource.CONFIGURED_CHANNEL -> state.activeConfiguredChannelId ?: return null
            else -> "__telegram_user_relay__"
        }
        val channelLabel = if (state.activeBrowseSource == ChannelBrowseSource.CONFIGURED_CHANNEL) {
            // A blank label falls back to "Channel".
            state.activeBrowseLabel?.ifBlank { null } ?: "Channel"
        } else {
            "Telegram"
        }
        // The title uses the chat's name when it is listed and non-blank, and otherwise the chat
        // id; for example, "Telegram: 42".
        val title = state.chats.firstOrNull { it.id == selectedChatId }?.name
            ?.ifBlank { null }
            ?.let { "$channelLabel: $it" }
            ?: "$channelLabel: $selectedChatId"
        // The position index is passed so that messages with unparseable dates still get ordered
        // timestamps.
        val importedMessages = state.messages.mapIndexed { index, message ->
            message.toChannelConversationMessage(selectedChatId, index)
        }
        // An existing mirror is found by its channel key plus the chat id, so each chat maps to
        // one conversation.
        val existingConversation = repository.snapshotConversations().firstOrNull {
            it.channelConfigId == channelConfigId && it.channelSenderId == selectedChatId
        }
        if (existingConversation == null) {
            // The first sync creates the conversation with only the imported messages.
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
        // Title and channel ids are rewritten on every sync, so a renamed chat updates the title.
        val updatedConversation = existingConversation.copy(
            title = title,
            channelConfigId = channelConfigId,
            channelSenderId = selectedChatId,
            messages = mergedMessages
        )
        repository.upsertConversation(updatedConversation)
        return updatedConversation
    }

    private fun refreshDashboard() {
        dashboardRefreshToken.update { it + 1 }
    }

    private fun refreshConversationSettings() {
        conversationSettingsRefreshToken.update { it + 1 }
    }

    private fun refreshStoreInstalledState(statusMessage: String? = null) {
        // Installed names are fetched once, and every listed item's flag is recomputed by name;
        // the installing marker and any error are cleared.
        val installedNames = storeController.installedNames()
        storeState.update { state ->
            state.copy(
                statusMessage = statusMessage,
                errorMessage = null,
                installingItemId = null,
                items = state.items.map { item ->
                    item.copy(isInstalled = installedNames.contains(item.name))
                }
            )
        }
    }
}

internal fun activeProvider(state: AppRootUiState): ProviderConfig? {
    // Returns null when no provider has the active id.
    return state.settings.providers.firstOrNull { it.id == state.settings.activeProviderId }
}

internal fun ChannelMessageUiItem.toChannelConversationMessage(
    chatId: String,
    index: Int,
): Message {
    // For example, chat "c1" and outgoing message "m9" give prefix + "c1:m9:out". Outgoing
    // messages become assistant messages and incoming ones become user messages, and only the
    // summary text is kept.
    return Message(
        id = "$RELAY_IMPORTED_MESSAGE_PREFIX$chatId:$id:${if (isOutgoing) "out" else "in"}",
        role = if (isOutgoing) {
            MessageRole.ASSISTANT
        } else {
            MessageRole.USER
        },
        createdAt = parseRelayMessageInstant(
            raw = date,
            index = index,
        ),
        contentBlocks = listOf(MessageContentBlock.Text(summary)),
    )
}

private fun parseRelayMessageInstant(
    raw: String,
    index: Int,
): Instant {
    // Whitespace is trimmed before each format is tried.
    val cleaned = raw.trim()
    relayDateTimeFormatters.forEach { formatter ->
        runCatching {
            // The return inside the inline runCatching leaves the function on the first successful
            // parse, and a parse exception is caught so the next formatter is tried. ISO_INSTANT
            // is parsed with Instant.parse, while the zoneless patterns go through LocalDateTime
            // at UTC.
            return if (formatter == DateTimeFormatter.ISO_INSTANT) {
                Instant.parse(cleaned)
            } else {
                LocalDateTime.parse(cleaned, formatter).toInstant(ZoneOffset.UTC)
            }
        }
    }
    // When nothing parses, indexes 0, 1 and 2 get now, now + 1 s and now + 2 s, so sorting by
    // createdAt keeps the import order.
    return Instant.now().plusSeconds(index.toLong())
}
