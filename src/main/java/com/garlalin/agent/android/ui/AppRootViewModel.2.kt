package com.garlalin.agent.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.garlalin.agent.android.a2ui.A2UiEvent
import com.garlalin.agent.android.a2ui.A2UiEventBus
import com.garlalin.agent.android.account.AuthSessionManager
import com.garlalin.agent.android.billing.BillingManager
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.DirectiveParser
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.update.AppUpdateChecker
import com.garlalin.agent.android.voice.WakeWordCommandBus
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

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

    /**
     * No-argument constructor for the default ViewModel factory; wires the process-wide
     * AppEnvironment instances and leaves mesh, channel and the command flows at their defaults.
     */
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

    /**
     * Seeded synchronously from the settings snapshot and the first stored conversation, so
     * selection is null when there are no conversations.
     */
    internal val chromeState = MutableStateFlow(
        AppChromeState(
            hasCompletedOnboarding = settingsStore.snapshot().hasCompletedOnboarding,
            hasAcceptedAiConsent = settingsStore.snapshot().hasAcceptedAiConsent,
            selectedConversationId = repository.snapshotConversations().firstOrNull()?.id,
        ),
    )
    private val accountState = MutableStateFlow(AccountSurfaceState())
    /**
     * Counters bumped only to force uiState to recompute; the value itself is ignored.
     */
    private val dashboardRefreshToken = MutableStateFlow(0)
    private val conversationSettingsRefreshToken = MutableStateFlow(0)
    private val storeState = MutableStateFlow(StoreSurfaceState())
    private val meshState = MutableStateFlow(MeshSurfaceState())
    private val channelState = MutableStateFlow(ChannelSurfaceState())
    private var oauthJob: Job? = null

    /**
     * Combines five sources into the core state. Eagerly started so `.value` is usable at once by
     * the downstream initial values below; its initial value is built from synchronous snapshots
     * of the same sources.
     */
    private val baseUiState = combine(
        chromeState,
        settingsStore.settings,
        repository.observeConversations(),
        accountState,
        billingManager.state,
    ) { chrome, settings, conversations, account, billing ->
        AppRootUiState(
            hasCompletedOnboarding = chrome.hasCompletedOnboarding,
            isAccountBusy = account.isBusy,
            statusText = account.statusText,
            conversations = conversations,
            selectedConversationId = chrome.selectedConversationId,
            settings = settings,
            billing = billing,
            hasAcceptedAiConsent = chrome.hasAcceptedAiConsent,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = AppRootUiState(
            conversations = repository.snapshotConversations(),
            selectedConversationId = repository.snapshotConversations().firstOrNull()?.id,
            settings = settingsStore.snapshot(),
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
        base.copy(
            store = store,
            mesh = mesh,
            channel = channel,
            update = appUpdate,
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.Eagerly,
        initialValue = baseUiState.value.copy(
            store = storeState.value,
            mesh = meshState.value,
            channel = channelState.value,
            update = updateChecker.state.value,
        ),
    )

    /**
     * Final UI state. The two refresh tokens carry no data: bumping either re-runs this combine so
     * the dashboard and conversation-settings snapshots are rebuilt even when no upstream flow
     * changed.
     */
    val uiState: StateFlow<AppRootUiState> = combine(
        surfaceUiState,
        dashboardRefreshToken,
        conversationSettingsRefreshToken,
    ) { base, _, _ ->
        val activeProvider = activeProvider(base)
        // Dashboard and conversation settings are pulled from the controllers on every emission
        // rather than observed, so they only reflect controller changes when an upstream flow or a
        // refresh token emits.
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
                provider = activeProvider(surfaceUiState.value),
            ),
        ),
    )
    val runStates: StateFlow<Map<String, ConversationRunState>> = runtime.runStates

    /**
     * Each task runs in its own coroutine so a slow product refresh or update check does not delay
     * the command and event collectors, and all are cancelled with viewModelScope.
     */
    init {
        viewModelScope.launch {
            billingManager.refreshProducts()
        }
        viewModelScope.launch {
            updateChecker.check()
        }
        // Handle launch commands issued from outside the ViewModel.
        viewModelScope.launch {
            // Every emitted command is handled, including ones sent while no screen is visible, as
            // long as this ViewModel is alive.
            launchCommands.collect { command ->
                when (command) {
                    AppLaunchCommand.NewConversation -> createConversationWithTitle("New Conversation")
                }
            }
        }
        viewModelScope.launch {
            // A2UI events come from a global bus, so every live instance of this ViewModel
            // receives and reacts to them.
            A2UiEventBus.events.collect { event ->
                when (event) {
                    is A2UiEvent.ActionInvoked -> onA2UiAction(event.action)
                    is A2UiEvent.UserAction -> onA2UiUserAction(event.name)
                    is A2UiEvent.OpenLink -> routeA2UiLink(event.url)
                }
            }
        }
        viewModelScope.launch {
            // Each wake-word prompt starts its own conversation; repeated prompts are not merged.
            wakeWordCommands.collect { prompt ->
                startConversationFromVoiceCommand(prompt)
            }
        }
    }

    /**
     * Declared after the init block, so it is initialised only after the collectors are launched;
     * a collector that ran before this line would see it unset.
     */
    private val directiveParser = DirectiveParser()

    /**
     * Persists the flag and mirrors it into chromeState, which is only seeded once and would
     * otherwise keep reporting onboarding as incomplete. Widgets are refreshed afterwards so they
     * see the stored value.
     */
    fun completeOnboarding() {
        settingsStore.update { it.copy(hasCompletedOnboarding = true) }
        chromeState.update { it.copy(hasCompletedOnboarding = true) }
        AppEnvironment.refreshWidgets()
    }

}
