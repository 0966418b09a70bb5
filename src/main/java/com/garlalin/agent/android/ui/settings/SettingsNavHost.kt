/*
 * Shows the settings area as one composable that switches on a saved screen name. A name that
 * matches a SettingsDestination entry shows that destination's screen, and any other name shows
 * the home together with the update dialog. Most screens read AppRootUiState and its settings
 * snapshot and send changes back through the caller's callbacks. The extensions, MCP, credentials,
 * scheduled-task and evolution screens instead call AppEnvironment's services directly and bump a
 * local counter so the data is read again. Capability providers are turned from the snapshot into
 * UI items, edited, and written back as a new snapshot through onUpdateSettings. The caller's
 * destinationContent gets the first chance to draw any destination before the built-in routing
 * runs.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.Translate
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.garlalin.agent.android.llm.ProviderEndpointBuilder
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.state.CapabilityProviderSettings
import com.garlalin.agent.android.ui.AppRootUiState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.config.LlmProviderType
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.WakeWordConfig
import com.garlalin.agent.android.state.effectivePlanTier
import com.garlalin.agent.android.state.isLoggedIn
import com.garlalin.agent.android.state.isSubscribed
import com.garlalin.agent.android.state.SubscriptionStatus
import com.garlalin.agent.android.ui.MarketplaceInstallRequest
import com.garlalin.agent.android.ui.MarketplaceUiItem
import com.garlalin.agent.android.ui.ProactiveToolInfo
import com.garlalin.agent.android.ui.ProactiveToolsView
import com.garlalin.agent.android.ui.ReleaseNote
import com.garlalin.agent.android.ui.UsageStatsCard
import com.garlalin.agent.android.runtime.UsageSnapshot
import com.garlalin.agent.android.ui.SettingsGroup
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.voice.WakeWordSettingsContent
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.EvolutionConfig
import com.garlalin.agent.android.runtime.EvolutionCycleStatus
import com.garlalin.agent.android.ui.EvolutionSettingsView
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.material3.OutlinedTextField
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshPeerInfo
import com.garlalin.agent.android.ui.ChannelSettingsView
import com.garlalin.agent.android.ui.MarketplaceSkillPublishRequest
import com.garlalin.agent.android.ui.MarketplaceToolPublishRequest
import com.garlalin.agent.android.ui.MeshSettingsState
import com.garlalin.agent.android.ui.MeshSettingsView
import com.garlalin.agent.android.ui.store.CapabilitiesView
import com.garlalin.agent.android.ui.store.StoreView
import com.garlalin.agent.android.mcp.McpServerStatus
import com.garlalin.agent.android.ui.extensions.CredentialUi
import com.garlalin.agent.android.ui.extensions.CredentialsEditor
import com.garlalin.agent.android.ui.extensions.ExtensionsHubView
import com.garlalin.agent.android.ui.extensions.McpServersView
import com.garlalin.agent.android.ui.extensions.ToolUi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request

// Accessors for the navigation screen and mesh QR draft state held by SettingsNavHost.
private fun readCurrentScreen(currentScreen: MutableState<String>): String = currentScreen.value

/**
 * Writing a name recomposes SettingsNavHost, which looks the destination up again from the new
 * value. A name that matches no entry name shows the home, so a mistyped name cannot crash the
 * routing.
 */
private fun writeCurrentScreen(currentScreen: MutableState<String>, screen: String) {
    currentScreen.value = screen
}

/**
 * Reads the pairing payload that the mesh screen's text field keeps between recompositions and
 * across saved-state restores.
 */
private fun readMeshQrDraft(meshQrDraft: MutableState<String>): String = meshQrDraft.value

/**
 * Called on every keystroke of the pairing field, so the draft always matches what the field
 * shows.
 */
private fun writeMeshQrDraft(meshQrDraft: MutableState<String>, draft: String) {
    meshQrDraft.value = draft
}

/**
 * Passes the draft exactly as typed, untrimmed, and leaves it in place, so the field still shows
 * the payload after the pairing callback runs.
 */
private fun completeMeshPairingFromQr(
    onCompleteMeshPairingFromQr: (String) -> Unit,
    meshQrDraft: MutableState<String>,
) {
    // The draft is read when the paste action fires, not when the lambda is built, so it always
    // hands over the latest text.
    onCompleteMeshPairingFromQr(readMeshQrDraft(meshQrDraft))
}

/**
 * Builds a new snapshot with one capability's entry and key replaced, leaving the current one
 * unchanged. The result has no effect until the caller passes it to onUpdateSettings. A remove
 * call with enabled false and blank values still leaves an entry for the capability, only disabled
 * and emptied, while its key is dropped.
 */
private fun updateCapabilityProviderSettings(
    current: AppSettingsSnapshot,
    capability: String,
    enabled: Boolean,
    baseUrl: String,
    model: String,
    apiKey: String,
): AppSettingsSnapshot {
    // The base URL is stored as given, and only the model is trimmed here.
    val nextConfig = CapabilityProviderSettings(
        capability = capability,
        isEnabled = enabled,
        baseUrl = baseUrl,
        model = model.trim(),
    )
    // filterNot drops every existing entry for this capability, duplicates included, so the list
    // ends with exactly one. Sorting by name keeps the order the same whatever order saves happen
    // in. Example: existing [stt, vision] plus a save of tts gives [stt, tts, vision].
    val nextCapabilityProviders = current.capabilityProviders
        .filterNot { it.capability == capability }
        .plus(nextConfig)
        .sortedBy { it.capability }
    // A blank or whitespace-only key becomes null, which removes the map entry instead of storing
    // an empty key. Example: "  abc " is stored as "abc", and "   " removes the capability's key.
    val trimmedApiKey = apiKey.trim().ifBlank { null }
    val nextKeys = if (trimmedApiKey == null) {
        current.capabilityKeys - capability
    } else {
        current.capabilityKeys + (capability to trimmedApiKey)
    }
    // copy keeps every other part of the snapshot as it was in the snapshot passed in.
    return current.copy(
        capabilityProviders = nextCapabilityProviders,
        capabilityKeys = nextKeys,
    )
}

/**
 * Black scaffold with the title and a text Back button. The content receives a Modifier that
 * carries the scaffold's inner padding, and each caller applies it to its root so the content
 * starts below the top bar.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BackableScaffold(
    title: String,
    onBack: () -> Unit,
    content: @Composable (Modifier) -> Unit,
) {
    // The top bar and the body share the black container colour, so no seam shows between them.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = title,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                },
                navigationIcon = {
                    TextButton(onClick = onBack) {
                        Text("Back", color = LimeSecondary)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                ),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        content(Modifier.padding(padding))
    }
}

/**
 * Always returns the same five capabilities in a fixed order, whether or not each one has a stored
 * config. A capability with no config gets an item with blank fields that is turned off.
 */
private fun buildCapabilityProviderItems(uiState: AppRootUiState): List<CapabilityProviderUiItem> {
    // associateBy keeps the last entry when two share a capability, so a duplicated entry shows
    // its later values.
    val configs = uiState.settings.capabilityProviders.associateBy { it.capability }
    // The display names of all configured LLM providers, with repeats removed in first-seen order.
    // Every capability item gets this same list.
    val availableProviders = uiState.settings.providers.map { it.displayName }.distinct()

    // Each item looks up its config and key under the same capability string that
    // updateCapabilityProviderSettings writes, so the strings here must stay in step with those
    // saved.
    return listOf(
        capabilityItem(
            capability = "vision",
            displayName = "Vision",
            icon = Icons.Rounded.Visibility,
            iconTint = Color(0xFF3B82F6),
            description = "Analyze images, screenshots, and documents with AI vision models.",
            config = configs["vision"],
            apiKey = uiState.settings.capabilityKeys["vision"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "tts",
            displayName = "Text-to-Speech",
            icon = Icons.Rounded.RecordVoiceOver,
            iconTint = Color(0xFFA855F7),
            description = "Convert text responses to natural-sounding speech.",
            config = configs["tts"],
            apiKey = uiState.settings.capabilityKeys["tts"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "stt",
            displayName = "Speech-to-Text",
            icon = Icons.Rounded.CameraAlt,
            iconTint = Color(0xFFEC4899),
            description = "Transcribe voice input and audio files to text.",
            config = configs["stt"],
            apiKey = uiState.settings.capabilityKeys["stt"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "image_gen",
            displayName = "Image Generation",
            icon = Icons.Rounded.Image,
            iconTint = Color(0xFF22C55E),
            description = "Create images from text descriptions using AI.",
            config = configs["image_gen"],
            apiKey = uiState.settings.capabilityKeys["image_gen"],
            availableProviders = availableProviders,
        ),
        capabilityItem(
            capability = "translation",
            displayName = "Translation",
            icon = Icons.Rounded.Translate,
            iconTint = Color(0xFFF97316),
            description = "Translate between languages using specialized models.",
            config = configs["translation"],
            apiKey = uiState.settings.capabilityKeys["translation"],
            availableProviders = availableProviders,
        ),
    )
}

/**
 * Turns one capability's stored config and key into the row the capability screen edits. Missing
 * values become blank strings, so the editor never receives null.
 */
private fun capabilityItem(
    capability: String,
    displayName: String,
    icon: ImageVector,
    iconTint: Color,
    description: String,
    config: CapabilityProviderSettings?,
    apiKey: String?,
    availableProviders: List<String>,
): CapabilityProviderUiItem {
    return CapabilityProviderUiItem(
        capability = capability,
        displayName = displayName,
        icon = icon,
        color = iconTint,
        assignedProvider = config?.baseUrl?.takeIf { it.isNotBlank() }?.let(::hostOrOriginal),
        availableProviders = availableProviders,
        description = description,
        baseUrl = config?.baseUrl.orEmpty(),
        apiKey = apiKey.orEmpty(),
        model = config?.model.orEmpty(),
        isEnabled = config?.isEnabled == true,
    )
}

/**
 * java.net.URL throws for a string with no known protocol, and runCatching turns that into the
 * original text. Example: "localhost:8080" has no protocol, so it is shown unchanged. A URL that
 * parses but has a blank host also falls back to the input.
 */
private fun hostOrOriginal(value: String): String {
    // getOrDefault covers every thrown error, so this helper never throws.
    return runCatching { java.net.URL(value).host.ifBlank { value } }.getOrDefault(value)
}

/**
 * Returns null when the provider answers successfully, and otherwise a message to show. The checks
 * run in order: blank URL, invalid URL after normalising, then blank model, and the first one that
 * fails returns before any network work. The model only has to be non-blank here. The request uses
 * OkHttp's blocking execute, so each caller runs this off the main thread.
 */
private fun testCapabilityProviderConnection(baseUrl: String, apiKey: String, model: String): String? {
    val trimmed = baseUrl.trim()
    // Checked on the trimmed text, so a URL made only of spaces reports that it is missing rather
    // than invalid.
    if (trimmed.isBlank()) return "Base URL is required."
    val normalized = ProviderEndpointBuilder.normalizeBaseUrl(trimmed)
    // Validation is applied to the normalised URL, the same one the request is built from, so a
    // URL that passes here is the one that gets called.
    if (!ProviderEndpointBuilder.isValidUrl(normalized)) return "Invalid URL."
    if (model.trim().isBlank()) return "Model is required."

    // runCatching turns anything thrown while building or sending the request, such as unknown
    // hosts or timeouts, into its message, or a fixed text when the message is null.
    return runCatching {
        // The provider type is worked out from the normalised URL alone. It chooses both the
        // models path and the auth header form.
        val providerType = ProviderEndpointBuilder.detectProviderType(normalized)
        val request = Request.Builder()
            .url(ProviderEndpointBuilder.modelsUrl(normalized, providerType))
            .apply {
                // With no key, no auth header is sent, so a provider that needs one usually
                // answers with an error code that is reported below.
                if (apiKey.isNotBlank()) {
                    // The key is trimmed before it goes into the header, matching how
                    // updateCapabilityProviderSettings stores it.
                    val (headerName, headerValue) = ProviderEndpointBuilder.authHeader(providerType, apiKey.trim())
                    header(headerName, headerValue)
                    // Anthropic's API expects an anthropic-version header on each request, so that
                    // provider type gets one in addition to its auth header.
                    if (providerType == "anthropic") {
                        header("anthropic-version", "2023-06-01")
                    }
                }
            }
            .build()

        // A new client is made for each test. use closes the response, so the connection is
        // released on both the success and the error path.
        OkHttpClient().newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                // Any 2xx status counts as success. Anything else is reported with its code, for
                // example "Server returned 401." when a key is rejected.
                null
            } else {
                "Server returned ${response.code}."
            }
        }
    }.getOrElse { error ->
        error.message ?: "Connection failed."
    }
}

/** The settings home's key in the current-screen state; every other screen is a destination name. */
private const val SETTINGS_HOME = ""

/**
 * Settings navigation: SettingsView as the home, and each destination it (or a screen below it)
 * offers routed to its screen. The current screen is held as the destination's name (blank for
 * the home); back from a screen returns to the home, back from the home opens the chat.
 * Diagnostics and licenses show their title and back only: nothing in the code gathers
 * diagnostics or lists licenses.
 */
@Composable
fun SettingsNavHost(
    uiState: AppRootUiState,
    onSetActiveProvider: (String) -> Unit,
    onSaveProviderKey: (String, String) -> Unit,
    onSaveProviderConfiguration: (String, String, String, ApiFormat?) -> Unit,
    onSaveAuthToken: (String) -> Unit,
    onSaveCustomServerUrl: (String) -> Unit,
    onSetRegion: (String) -> Unit,
    onSaveSystemPrompt: (String) -> Unit,
    onSetMemoryEnabled: (Boolean) -> Unit,
    onUpdateAgentConfig: (AgentConfig) -> Unit,
    onToggleIntermediateSteps: () -> Unit,
    onSetToolEnabled: (String, Boolean) -> Unit,
    onSetSkillEnabled: (String, Boolean) -> Unit,
    onSearchStore: (String, String) -> Unit,
    onInstallStoreItem: (MarketplaceInstallRequest) -> Unit,
    onUninstallStoreItem: (MarketplaceUiItem) -> Unit,
    onRefreshMeshSurface: () -> Unit,
    onStartMeshPairing: () -> Unit,
    onCheckMeshPairing: () -> Unit,
    onCompleteMeshPairingFromQr: (String) -> Unit,
    onScanMeshPairingWithCamera: () -> Unit,
    onScanMeshPairingFromPhotoLibrary: () -> Unit,
    onUnpairMesh: () -> Unit,
    onRefreshChannels: () -> Unit,
    onOpenTelegramRelayChats: () -> Unit,
    onOpenConfiguredChannel: (String) -> Unit,
    onOpenChannelChat: (String) -> Unit,
    onMarkChannelChatRead: (String) -> Unit,
    onConnectChannel: (AndroidChannelType, String, Map<String, String>) -> Unit,
    onSetChannelEnabled: (String, Boolean) -> Unit,
    onDisconnectChannel: (String) -> Unit,
    onStartTelegramUserQrAuth: () -> Unit,
    onCheckTelegramUserQrAuth: () -> Unit,
    onStartTelegramUserPhoneAuth: (String) -> Unit,
    onSubmitTelegramUserCode: (String) -> Unit,
    onSubmitTelegramUserPassword: (String) -> Unit,
    onDisconnectTelegramUser: () -> Unit,
    onLogin: (String, String) -> Unit,
    onRegister: (String, String) -> Unit,
    onRefreshAccount: () -> Unit,
    onLoadUsage: () -> Unit,
    onStartTrial: () -> Unit,
    onOpenCheckout: () -> Unit,
    onStartGoogleSignIn: () -> Unit,
    onRefreshAppUpdateStatus: () -> Unit,
    onOpenAppUpdateStore: () -> Unit,
    onSkipAppUpdate: () -> Unit,
    onOpenManageSubscriptions: () -> Unit,
    onRefreshBillingCatalog: () -> Unit,
    onRestorePlayPurchases: () -> Unit,
    onPurchaseWithPlay: (String) -> Unit,
    onDeleteAccount: () -> Unit,
    onLogout: () -> Unit,
    onOpenChat: () -> Unit,
    // Settings the home and its screens also offer; MainShellContent passes the view model's where it has one.
    onClearMemory: () -> Unit = {},
    onClearSubagentHistory: () -> Unit = {},
    onDeleteAllConversations: () -> Unit = {},
    onUpdateSettings: (AppSettingsSnapshot) -> Unit = {},
    onSelectLanguage: (String) -> Unit = {},
    onDeleteSkill: (String) -> Unit = {},
    onAddSkill: (String, String, String, List<String>) -> Unit = { _, _, _, _ -> },
    onDeleteCustomTool: (String) -> Unit = {},
    proactiveTools: List<ProactiveToolInfo> = emptyList(),
    onToggleProactiveTool: (String, Boolean) -> Unit = { _, _ -> },
    onStartProactiveTool: (String) -> Unit = {},
    onStopProactiveTool: (String) -> Unit = {},
    speechRecognitionAvailable: Boolean = false,
    onPublishSkill: (MarketplaceSkillPublishRequest) -> Unit = {},
    onPublishTool: (MarketplaceToolPublishRequest) -> Unit = {},
    destinationContent: @Composable (SettingsDestination, onBack: () -> Unit) -> Boolean = { _, _ -> false },
) {
    // rememberSaveable keeps the current screen across configuration changes and saved-state
    // restores. A first composition starts on the home.
    val currentScreen = rememberSaveable { mutableStateOf(SETTINGS_HOME) }
    // Kept here, not inside the mesh screen, and saveable, so the typed payload survives leaving
    // the mesh screen and coming back.
    val meshQrDraft = rememberSaveable { mutableStateOf("") }
    val settings = uiState.settings
    // goHome and navigate only rewrite the saved name. Everything else follows from the lookup on
    // the next recomposition.
    val goHome = { writeCurrentScreen(currentScreen, SETTINGS_HOME) }
    val navigate: (SettingsDestination) -> Unit = { writeCurrentScreen(currentScreen, it.name) }
    // The lookup matches enum names exactly. The home key matches no entry, so it gives null and
    // the home branch below.
    val destination = SettingsDestination.entries.firstOrNull { it.name == readCurrentScreen(currentScreen) }

    // Back from a screen returns to the settings home; back from the home leaves for the chat.
    BackHandler { if (destination != null) goHome() else onOpenChat() }

    // Home branch. It draws the settings home, then the update dialog, and returns so no
    // destination code runs.
    if (destination == null) {
        // The active provider is the one whose id equals activeProviderId. When none matches, name
        // and model are null and both type flags are false.
        val activeProvider = settings.providers.firstOrNull { it.id == settings.activeProviderId }
        val config = settings.agentConfig
        val dashboard = uiState.dashboard
        // The heartbeat, auto-route and watchdog switches each send a copy of the current agent
        // config with one field changed. The mesh "connected" and "peer online" flags both come
        // from whether any peer is online, and the language comes from the device's default
        // locale, not from the settings.
        SettingsView(
            activeProviderName = activeProvider?.displayName,
            activeProviderModel = activeProvider?.model,
            activeProviderIsProxy = activeProvider?.type == LlmProviderType.PROXY,
            activeProviderIsFoundation = activeProvider?.type == LlmProviderType.FOUNDATION,
            isLoggedIn = settings.isLoggedIn(),
            isSubscribed = settings.isSubscribed(),
            memoryEnabled = config.enableMemory,
            onSetMemoryEnabled = onSetMemoryEnabled,
            showIntermediateSteps = config.showIntermediateSteps,
            onToggleIntermediateSteps = onToggleIntermediateSteps,
            heartbeatEnabled = config.enableHeartbeat,
            onSetHeartbeatEnabled = { onUpdateAgentConfig(config.copy(enableHeartbeat = it)) },
            heartbeatInterval = HEARTBEAT_INTERVAL_SECONDS,
            autoRouteEnabled = config.autoRouteMessages,
            onSetAutoRouteEnabled = { onUpdateAgentConfig(config.copy(autoRouteMessages = it)) },
            watchdogEnabled = config.enableWatchdog,
            onSetWatchdogEnabled = { onUpdateAgentConfig(config.copy(enableWatchdog = it)) },
            wakeWordEnabled = settings.wakeWordConfig.isEnabled,
            memoryChunkCount = dashboard.memorySummary.totalEntries,
            pluginsLoaded = dashboard.extensionsSummary.loadedPluginCount,
            pluginsTotal = dashboard.extensionsSummary.pluginCount,
            pluginToolsCount = dashboard.toolSummary.customCount,
            meshIsPaired = dashboard.meshSummary.isPaired,
            meshIsConnected = dashboard.meshSummary.onlinePeerCount > 0,
            meshPeerName = dashboard.meshSummary.peerNames.firstOrNull(),
            meshPeerOnline = dashboard.meshSummary.onlinePeerCount > 0,
            currentLanguage = Locale.getDefault().language,
            version = uiState.appUpdate.currentVersion,
            build = uiState.appUpdate.currentBuild,
            proactiveRunningCount = proactiveTools.count { it.isRunning },
            onNavigate = navigate,
            onClearMemory = onClearMemory,
            onClearSubagentHistory = onClearSubagentHistory,
            onDeleteAllConversations = onDeleteAllConversations,
            onDeleteAccount = onDeleteAccount,
            onCheckUpdates = onRefreshAppUpdateStatus,
            onDismiss = onOpenChat,
        )
        // Drawn only on the home. The dialog itself decides whether anything is shown.
        AppUpdateDialog(uiState, onOpenAppUpdateStore, onSkipAppUpdate)
        // Stops here so the destination routing below is never reached from the home.
        return
    }

    // The caller's content gets the first chance at every destination. Returning true means it
    // drew the screen and the built-in routing is skipped. The default returns false, and goHome
    // is passed so a custom screen can go back.
    if (destinationContent(destination, goHome)) return

    // Destinations not listed here fall through to the titled placeholder at the end.
    when (destination) {
        // testConnection is called from the view's coroutine, and withContext moves the blocking
        // request onto Dispatchers.IO. Opening capability providers from here navigates to them
        // directly, so back from that screen returns to the home, not to this list.
        SettingsDestination.PROVIDERS -> ProvidersSettingsView(
            providers = settings.providers,
            activeProviderId = settings.activeProviderId,
            providerKeys = settings.providerKeys,
            customServerUrl = settings.customServerUrl,
            selectedRegion = settings.selectedRegion,
            onSetActiveProvider = onSetActiveProvider,
            onSaveProviderKey = onSaveProviderKey,
            onSaveProviderConfiguration = onSaveProviderConfiguration,
            onSaveCustomServerUrl = onSaveCustomServerUrl,
            onSetRegion = onSetRegion,
            onSaveAuthToken = onSaveAuthToken,
            testConnection = { baseUrl, apiKey, model ->
                withContext(Dispatchers.IO) { testCapabilityProviderConnection(baseUrl, apiKey, model) }
            },
            onOpenCapabilityProviders = { navigate(SettingsDestination.CAPABILITY_PROVIDERS) },
            onBack = goHome,
        )
        // Items are rebuilt from uiState on each recomposition, so a saved change shows once the
        // new snapshot arrives. Save and remove both build from the settings snapshot of this
        // composition and send a whole new snapshot through onUpdateSettings.
        SettingsDestination.CAPABILITY_PROVIDERS -> CapabilityProvidersView(
            capabilities = buildCapabilityProviderItems(uiState),
            onAssignProvider = { _, _ -> },
            onBack = goHome,
            onSaveCapability = { capability, enabled, baseUrl, apiKey, model ->
                onUpdateSettings(updateCapabilityProviderSettings(settings, capability, enabled, baseUrl, model, apiKey))
            },
            onRemoveCapability = { capability ->
                onUpdateSettings(updateCapabilityProviderSettings(settings, capability, false, "", "", ""))
            },
            onTestConnection = { baseUrl, apiKey, model ->
                kotlinx.coroutines.runBlocking(Dispatchers.IO) { testCapabilityProviderConnection(baseUrl, apiKey, model) }
            },
        )
        // Runs the account, usage and billing-catalogue refreshes once each time this screen
        // enters composition, not on every recomposition.
        SettingsDestination.SUBSCRIPTION -> {
            LaunchedEffect(Unit) {
                onRefreshAccount()
                onLoadUsage()
                onRefreshBillingCatalog()
            }
            Column(Modifier.fillMaxSize()) {
                // The account error sits above the subscription view, and the weighted box gives
                // the view the remaining height.
                uiState.accountErrorMessage?.let {
                    Text(
                        it,
                        color = MaterialTheme.colorScheme.error,
                        modifier = Modifier.fillMaxWidth().padding(Spacing.md).testTag("account-error"),
                    )
                }
                // weight(1f) makes the box take the space left under the optional error text.
                Box(Modifier.weight(1f)) {
                    // The plan name falls back to the localised "free" label when there is no
                    // effective tier. The trial is offered only while the subscription status is
                    // NONE.
                    SubscriptionView(
                        isLoggedIn = settings.isLoggedIn(),
                        email = settings.accountProfile?.email.orEmpty(),
                        isSubscribed = settings.isSubscribed(),
                        planName = settings.effectivePlanTier ?: stringResource(R.string.subscription_free),
                        isTrialAvailable = settings.subscription.status == SubscriptionStatus.NONE,
                        trialDaysRemaining = null,
                        billingProducts = uiState.billing.products.map {
                            // Each store product becomes one card. Its description is the only
                            // feature, and it is dropped when blank, so features is empty or has
                            // one line. A product counts as current when its id is among the owned
                            // product ids.
                            BillingProductUi(
                                id = it.productId,
                                name = it.title,
                                price = it.priceLabel,
                                features = listOf(it.description).filter { d -> d.isNotBlank() },
                                isCurrent = it.productId in uiState.billing.ownedProductIds,
                            )
                        },
                        onGoogleSignIn = onStartGoogleSignIn,
                        onStartTrial = onStartTrial,
                        onPurchase = onPurchaseWithPlay,
                        onManageSubscriptions = onOpenManageSubscriptions,
                        onRestorePurchases = onRestorePlayPurchases,
                        onLogout = onLogout,
                        onBack = goHome,
                        onEmailLogin = onLogin,
                        onEmailRegister = onRegister,
                    )
                }
            }
        }
        // Both destinations share one local copy of the agent config and the personalization
        // title. The copy is made again whenever settings.agentConfig changes, so an updated
        // config from the view model replaces the local one.
        SettingsDestination.PERSONALIZATION, SettingsDestination.USER_PROFILE -> {
            val localConfig = remember(settings.agentConfig) { mutableStateOf(settings.agentConfig) }
            BackableScaffold(title = stringResource(R.string.settings_personalization), onBack = goHome) { modifier ->
                Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    // The personalization destination shows instructions, tuning and personality
                    // level, while the user-profile destination shows only the user details.
                    if (destination == SettingsDestination.PERSONALIZATION) {
                        SettingsGroup { PersonalizationInstructionsAndTuning(localConfig, onUpdateAgentConfig) }
                        SettingsGroup { PersonalityLevelContent(localConfig, onUpdateAgentConfig) }
                    } else {
                        SettingsGroup { UserDetailsContent(localConfig, onUpdateAgentConfig) }
                    }
                }
            }
        }
        // Shows the same heartbeat, auto-route and watchdog switches as the home, in their own
        // screen. buildSettingsRowsContent returns a composable, and the trailing () draws it
        // straight away.
        SettingsDestination.HEARTBEAT -> BackableScaffold(title = stringResource(R.string.settings_autonomous), onBack = goHome) { modifier ->
            val config = settings.agentConfig
            Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SettingsGroup {
                    buildSettingsRowsContent(
                        onNavigate = navigate,
                        heartbeatEnabled = config.enableHeartbeat,
                        onSetHeartbeatEnabled = { onUpdateAgentConfig(config.copy(enableHeartbeat = it)) },
                        heartbeatInterval = HEARTBEAT_INTERVAL_SECONDS,
                        autoRouteEnabled = config.autoRouteMessages,
                        onSetAutoRouteEnabled = { onUpdateAgentConfig(config.copy(autoRouteMessages = it)) },
                        watchdogEnabled = config.enableWatchdog,
                        onSetWatchdogEnabled = { onUpdateAgentConfig(config.copy(enableWatchdog = it)) },
                        proactiveRunningCount = proactiveTools.count { it.isRunning },
                    )()
                }
            }
        }
        SettingsDestination.BRIEFING -> {
            // Nothing in the settings or the agent config stores the briefing, so its values live
            // only as long as this screen's saved state.
            val enabled = rememberSaveable { mutableStateOf(false) }
            // The briefing starts off, at hour 8 and minute 0, each time this screen's saved state
            // is new.
            val hour = rememberSaveable { mutableStateOf(8) }
            val minute = rememberSaveable { mutableStateOf(0) }
            BackableScaffold(title = stringResource(R.string.settings_briefing), onBack = goHome) { modifier ->
                Column(modifier.fillMaxSize()) {
                    // The content object is built with the current values on each recomposition,
                    // and Content draws it. Changes only update the saved state above.
                    BriefingSettingsContent(
                        isEnabled = enabled.value,
                        onSetEnabled = { enabled.value = it },
                        hour = hour.value,
                        minute = minute.value,
                        onSetHour = { hour.value = it },
                        onSetMinute = { minute.value = it },
                    ).Content()
                }
            }
        }
        // Proactive tools come from the caller's list. Toggle, start and stop go straight to the
        // caller.
        SettingsDestination.PROACTIVE_TOOLS -> BackableScaffold(title = stringResource(R.string.settings_proactive_tools), onBack = goHome) { modifier ->
            ProactiveToolsView(
                tools = proactiveTools,
                onToggle = onToggleProactiveTool,
                onStart = onStartProactiveTool,
                onStop = onStopProactiveTool,
                modifier = modifier,
            )
        }
        // The memory summary's total count is passed as both the total and the memory-chunk count.
        SettingsDestination.MEMORY_DASHBOARD -> BackableScaffold(title = stringResource(R.string.memory_dashboard_title), onBack = goHome) { modifier ->
            val summary = uiState.dashboard.memorySummary
            Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                MemoryDashboardViewContent(
                    stats = MemoryStats(totalChunks = summary.totalEntries, memoryChunks = summary.totalEntries),
                    isIndexing = false,
                )
                // Recent entries are listed as rows with a blank value, followed by the same
                // clear-all action the home offers.
                SettingsGroup {
                    summary.recentEntries.forEach { entry -> InfoRow(entry, "") }
                    DestructiveRow(title = stringResource(R.string.memory_clear_all), onClick = onClearMemory)
                }
            }
        }
        // The disabled set holds the names of inactive tools. Custom tools are the items named in
        // customToolNames. Enable-all calls onSetToolEnabled once for each inactive tool. Example:
        // tools a (active), b and c (inactive) give two calls, for b and then c.
        SettingsDestination.TOOLS_MANAGEMENT -> {
            val tools = uiState.dashboard.toolSummary
            ToolsManagementView(
                disabledTools = tools.toolItems.filterNot { it.isActive }.map { it.name }.toSet(),
                customTools = tools.toolItems.filter { it.name in tools.customToolNames },
                onSetToolEnabled = onSetToolEnabled,
                onEnableAll = { tools.toolItems.filterNot { it.isActive }.forEach { onSetToolEnabled(it.name, true) } },
                onDeleteCustomTool = onDeleteCustomTool,
                onBack = goHome,
            )
        }
        // Skills come from the conversation settings' available skills. Browsing the store
        // navigates to the store, and back from the store returns to the home.
        SettingsDestination.SKILLS -> SkillsSettingsView(
            skills = uiState.conversationSettings.availableSkills.map {
                SkillUiItem(name = it.name, description = it.description, isEnabled = it.isEnabled, triggers = it.triggers)
            },
            onToggleSkill = onSetSkillEnabled,
            onDeleteSkill = onDeleteSkill,
            onAddSkill = onAddSkill,
            onBrowseStore = { navigate(SettingsDestination.STORE) },
            onBack = goHome,
        )
        // These three share server, credential and refresh state, so one helper draws all of them.
        SettingsDestination.EXTENSIONS, SettingsDestination.MCP, SettingsDestination.CREDENTIALS ->
            ExtensionsDestination(destination, uiState, navigate, goHome)
        // Each wake-word change sends a copy of the whole settings snapshot with only
        // wakeWordConfig replaced.
        SettingsDestination.WAKE_WORD -> BackableScaffold(title = stringResource(R.string.settings_wake_word), onBack = goHome) { modifier ->
            Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                SettingsGroup {
                    WakeWordSettingsContent(
                        config = settings.wakeWordConfig,
                        onUpdateConfig = { wakeWordConfig: WakeWordConfig -> onUpdateSettings(settings.copy(wakeWordConfig = wakeWordConfig)) },
                        speechRecognitionAvailable = speechRecognitionAvailable,
                    )
                }
            }
        }
        // These three screens take only a back action. Their data is not passed from here.
        SettingsDestination.KNOWLEDGE_BASE -> KnowledgeBaseScreen(onBack = goHome)
        SettingsDestination.FILES -> WorkflowFilesScreen(onBack = goHome)
        SettingsDestination.WORKFLOWS -> WorkflowSettingsScreen(onBack = goHome)
        // Ultra is decided by comparing the effective plan tier with "ultra" exactly.
        SettingsDestination.EVOLUTION -> BackableScaffold(title = stringResource(R.string.settings_evolution), onBack = goHome) { modifier ->
            // Self-evolution is an Ultra plan feature, as EvolutionEngine gates it; other plans see
            // the locked preview and the engine is not read.
            val isUltra = settings.effectivePlanTier == "ultra"
            // Non-Ultra plans get a default config, version 0 and an idle status, so nothing from
            // the engine is shown.
            if (!isUltra) {
                EvolutionSettingsView(config = EvolutionConfig(), currentVersion = 0, cycleStatus = EvolutionCycleStatus.IDLE, isUltra = false, modifier = modifier)
            } else {
                // The engine's values are read during composition. Each action bumps the counter,
                // and key() then rebuilds the view so it reads config, version, status, history
                // and last run again.
                val engine = AppEnvironment.evolutionEngine
                val scope = rememberCoroutineScope()
                val refresh = remember { mutableStateOf(0) }
                key(refresh.value) {
                    // Run-now bumps the counter only after runCycleNow returns, so the view is
                    // rebuilt with the state after the cycle. The update, reset and rollback
                    // actions call the engine on the calling thread and then bump the counter.
                    EvolutionSettingsView(
                        config = engine.config,
                        currentVersion = engine.currentVersion,
                        cycleStatus = engine.cycleStatus,
                        isUltra = true,
                        onUpdateConfig = { engine.updateConfig(it); refresh.value++ },
                        onRunNow = { scope.launch { engine.runCycleNow(); refresh.value++ } },
                        onReset = { engine.reset(); refresh.value++ },
                        history = engine.snapshotHistory(),
                        lastEvolutionMs = engine.lastEvolutionMs,
                        onRollback = { engine.rollback(it); refresh.value++ },
                        modifier = modifier,
                    )
                }
            }
        }
        // The mesh surface is refreshed once each time this screen enters composition.
        SettingsDestination.MESH -> BackableScaffold(title = stringResource(R.string.settings_device_mesh), onBack = goHome) { modifier ->
            val mesh = uiState.mesh
            LaunchedEffect(Unit) { onRefreshMeshSurface() }
            // The pairing field sits above the mesh view, and the mesh view takes the remaining
            // height through weight(1f).
            Column(modifier.fillMaxSize()) {
                // The pasted pairing payload; "paste" hands the draft to the pairing as it stands.
                OutlinedTextField(
                    value = readMeshQrDraft(meshQrDraft),
                    onValueChange = { writeMeshQrDraft(meshQrDraft, it) },
                    label = { Text("Pairing payload") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg).testTag("mesh-qr-draft"),
                )
                // A peer's type string becomes the MeshDeviceType entry with exactly that name. A
                // string that matches no name, or differs only in case, becomes UNKNOWN. The
                // pairing code and QR string are null while no pairing is pending.
                MeshSettingsView(
                    state = MeshSettingsState(
                        isPaired = mesh.isPaired,
                        peers = mesh.peers.map { peer ->
                            MeshPeerInfo(
                                deviceId = peer.deviceId,
                                deviceName = peer.deviceName,
                                deviceType = MeshDeviceType.entries.firstOrNull { it.name == peer.deviceType } ?: MeshDeviceType.UNKNOWN,
                                isOnline = peer.isOnline,
                                lastSeenAt = peer.lastSeenAt,
                            )
                        },
                        pairingCode = mesh.pendingPairing?.pairingCode,
                        qrString = mesh.pendingPairing?.qrString,
                        statusMessage = mesh.statusMessage,
                        errorMessage = mesh.errorMessage,
                        isBusy = mesh.isBusy,
                    ),
                    onStartPairing = onStartMeshPairing,
                    onCheckPairing = onCheckMeshPairing,
                    onScanQr = onScanMeshPairingWithCamera,
                    onChooseQr = onScanMeshPairingFromPhotoLibrary,
                    onPastePayload = { completeMeshPairingFromQr(onCompleteMeshPairingFromQr, meshQrDraft) },
                    onUnpair = onUnpairMesh,
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // Channels are refreshed once on entry, and the view's refresh action calls the same
        // callback again.
        SettingsDestination.CHANNELS -> BackableScaffold(title = stringResource(R.string.settings_channels), onBack = goHome) { modifier ->
            LaunchedEffect(Unit) { onRefreshChannels() }
            ChannelSettingsView(
                state = uiState.channels,
                onRefresh = onRefreshChannels,
                onStartQrAuth = onStartTelegramUserQrAuth,
                onCheckQrAuth = onCheckTelegramUserQrAuth,
                onStartPhoneAuth = onStartTelegramUserPhoneAuth,
                onSubmitCode = onSubmitTelegramUserCode,
                onSubmitPassword = onSubmitTelegramUserPassword,
                onDisconnectTelegram = onDisconnectTelegramUser,
                onOpenRelayChats = onOpenTelegramRelayChats,
                onOpenConfiguredChannel = onOpenConfiguredChannel,
                onOpenChat = onOpenChannelChat,
                onMarkRead = onMarkChannelChatRead,
                onConnectChannel = onConnectChannel,
                onSetChannelEnabled = onSetChannelEnabled,
                onRemoveChannel = onDisconnectChannel,
                modifier = modifier,
            )
        }
        SettingsDestination.STORE -> {
            // The catalogue loads on open, as the All chip loads it.
            LaunchedEffect(Unit) { onSearchStore("", uiState.store.selectedType) }
            // Search, install, uninstall and publish go straight to the caller. The store's state
            // comes back through uiState.
            StoreView(
                state = uiState.store,
                onSearch = onSearchStore,
                onInstall = onInstallStoreItem,
                onUninstall = onUninstallStoreItem,
                onPublishSkill = onPublishSkill,
                onPublishTool = onPublishTool,
                onBack = goHome,
            )
        }
        // Visiting the store from capabilities navigates to it directly, so back from the store
        // returns to the home.
        SettingsDestination.CAPABILITIES -> CapabilitiesView(onBack = goHome, onVisitStore = { navigate(SettingsDestination.STORE) })
        // The current language is read from the device's default locale each time this screen is
        // drawn.
        SettingsDestination.LANGUAGE -> LanguageSettingsView(
            currentLanguageCode = Locale.getDefault().language,
            onSelectLanguage = onSelectLanguage,
            onBack = goHome,
        )
        SettingsDestination.USAGE -> BackableScaffold(title = stringResource(R.string.settings_usage), onBack = goHome) { modifier ->
            // The account's usage per plan period, as the server's usage call stores it in the settings.
            LaunchedEffect(Unit) { if (settings.isLoggedIn()) onLoadUsage() }
            val usage = settings.usage
            // The plan label prefers the usage response's plan, then the effective plan tier, then
            // the localised "free".
            val plan = usage?.plan ?: settings.effectivePlanTier ?: stringResource(R.string.subscription_free)
            Column(modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(Spacing.lg)) {
                // One card per period, in the fixed order daily, weekly, monthly. A period with no
                // data shows no card. Example: only monthly data gives a single card.
                listOf("daily" to usage?.daily, "weekly" to usage?.weekly, "monthly" to usage?.monthly).forEach { (period, used) ->
                    used?.let { UsageStatsCard(UsageSnapshot(it.used, it.max, plan, period), warning = null, modifier = Modifier.padding(bottom = Spacing.md)) }
                }
            }
        }
        SettingsDestination.SCHEDULED_TASKS -> BackableScaffold(title = stringResource(R.string.settings_scheduled_tasks), onBack = goHome) { modifier ->
            // The tasks schedule_task stored, listed and cancelled through AppEnvironment's scheduled task service.
            val service = AppEnvironment.scheduledTaskService
            // A local counter. Each cancel bumps it so the task list is read again.
            val refresh = remember { mutableStateOf(0) }
            // The task list is read from the service only when the counter changes, not on every
            // recomposition.
            val tasks = remember(refresh.value) { service.list().map { it.toUiItem() } }
            ScheduledTasksView(
                tasks = tasks,
                onCancel = { service.cancel(it); refresh.value++ },
                onCancelAll = { service.cancelAll(); refresh.value++ },
                modifier = modifier,
            )
        }
        SettingsDestination.WHATS_NEW -> BackableScaffold(title = stringResource(R.string.settings_whats_new), onBack = goHome) { modifier ->
            // The update check's changelog, in the order the update server lists it.
            val update = uiState.appUpdate
            // Release notes carry no date, so the date is blank. A note is marked current when its
            // version equals the installed version.
            val notes = update.changelog.map { ReleaseNote(it.version, "", it.changes, isCurrent = it.version == update.currentVersion) }
            Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                notes.forEach { note ->
                    SettingsGroup(Modifier.padding(bottom = Spacing.md)) {
                        // The current version shows the localised "current" label, and other
                        // versions show their blank date.
                        InfoRow(note.version, if (note.isCurrent) stringResource(R.string.settings_current) else note.date)
                        note.highlights.forEach { Text("• $it", modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.xs)) }
                    }
                }
            }
        }
        else -> BackableScaffold(title = destination.name.lowercase().replace('_', ' '), onBack = goHome) { modifier ->
            Box(modifier.fillMaxSize().testTag("settings-destination:${destination.name}"))
        }
    }
}

/**
 * The extensions hub, MCP servers and credentials over AppEnvironment: the MCP manager's servers
 * with their state and tool counts, the installed tools (scripted ones and the connected servers'),
 * and the secrets McpCredentialStore and ToolSecretStore keep per server ("mcp:" owner) or tool
 * ("tool:" owner). Every change re-reads them.
 */
@Composable
private fun ExtensionsDestination(
    destination: SettingsDestination,
    uiState: AppRootUiState,
    navigate: (SettingsDestination) -> Unit,
    goHome: () -> Unit,
) {
    // The scope outlives a single click, so an MCP connection started here keeps running while the
    // screen stays in composition.
    val scope = rememberCoroutineScope()
    // Every change bumps this counter. Servers, credentials and the tool list are read again only
    // when it changes.
    val refresh = remember { mutableStateOf(0) }
    // The credential owner being edited, or null to show the owner list.
    val editing = remember { mutableStateOf<CredentialUi?>(null) }
    val mcpError = remember { mutableStateOf<String?>(null) }
    // Each server is shown connected only when its status is CONNECTED. The secrets flag comes
    // from the MCP credential store under the server's name.
    val servers = remember(refresh.value) {
        AppEnvironment.mcpManager.listServers().map {
            McpServerUiState(it.name, it.url, it.status == McpServerStatus.CONNECTED, it.toolCount, AppEnvironment.mcpCredentialStore.hasSecrets(it.name))
        }
    }
    // One owner for each server, then one for each scripted tool, with owner ids "mcp:" or "tool:"
    // followed by the name, for example "mcp:files". The field count is the number of secrets
    // stored for that owner.
    val credentials = remember(refresh.value) {
        servers.map { CredentialUi("mcp:${it.name}", it.name, AppEnvironment.marketplaceMcpSecrets(it.name).size) } +
            AppEnvironment.listScriptedTools().map { CredentialUi("tool:${it.name}", it.name, AppEnvironment.toolSecrets(it.name).size) }
    }
    // MCP and credentials get their own screens, and every other destination sent here shows the
    // hub.
    when (destination) {
        SettingsDestination.MCP -> BackableScaffold(title = stringResource(R.string.settings_mcp_servers), onBack = goHome) { modifier ->
            McpServersView(
                servers = servers,
                onAddServer = { name, url ->
                    scope.launch {
                        // The connection runs on Dispatchers.IO. A failure stores its message, and
                        // success stores null, which clears any earlier error. The counter is
                        // bumped after either outcome so the server list shows the result.
                        mcpError.value = withContext(Dispatchers.IO) { runCatching { AppEnvironment.connectMarketplaceMcpServer(name, url) } }
                            .exceptionOrNull()?.let { it.message ?: "MCP server connection failed." }
                        refresh.value++
                    }
                },
                onRemoveServer = { AppEnvironment.disconnectMarketplaceMcpServer(it); refresh.value++ },
                errorMessage = mcpError.value,
                modifier = modifier,
            )
        }
        // The owner list shows every owner, including those with no secrets, so secrets can be
        // added.
        SettingsDestination.CREDENTIALS -> BackableScaffold(title = stringResource(R.string.creds_title), onBack = goHome) { modifier ->
            val credential = editing.value
            if (credential == null) {
                Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    credentials.forEach { owner ->
                        TextButton(onClick = { editing.value = owner }) { Text("${owner.displayName} · ${owner.fieldCount}") }
                    }
                }
            } else {
                // The name is the text after the first colon, so "mcp:a:b" edits the secrets of
                // "a:b".
                val name = credential.ownerId.substringAfter(':')
                // The prefix decides which store is read, saved to or cleared.
                val isMcp = credential.ownerId.startsWith("mcp:")
                // Saving or deleting closes the editor and bumps the counter, so the list shows
                // the new field counts.
                CredentialsEditor(
                    credential = credential,
                    secrets = if (isMcp) AppEnvironment.marketplaceMcpSecrets(name) else AppEnvironment.toolSecrets(name),
                    onSave = {
                        if (isMcp) AppEnvironment.saveMarketplaceMcpSecrets(name, it) else AppEnvironment.saveToolSecrets(name, it)
                        editing.value = null
                        refresh.value++
                    },
                    onDeleteAll = {
                        if (isMcp) AppEnvironment.mcpCredentialStore.deleteSecrets(name) else AppEnvironment.toolSecretStore.deleteSecrets(name)
                        editing.value = null
                        refresh.value++
                    },
                    modifier = modifier,
                )
            }
        }
        else -> BackableScaffold(title = stringResource(R.string.extensions_title), onBack = goHome) { modifier ->
            val tools = remember(refresh.value) {
                // Scripted tools keep their own enabled flag. Tools from connected MCP servers are
                // always listed as enabled.
                AppEnvironment.listScriptedTools().map { ToolUi(it.name, it.description, it.isEnabled) } +
                    AppEnvironment.mcpManager.dynamicTools().map { ToolUi(it.definition.name, it.definition.description, true) }
            }
            // The tool totals come from the dashboard summary, while the connected-server count
            // comes from the server list read here.
            val toolSummary = uiState.dashboard.toolSummary
            // Only owners with at least one secret are passed to the hub. Adding a custom tool
            // opens the store.
            ExtensionsHubView(
                enabledToolCount = toolSummary.activeCount,
                totalToolCount = toolSummary.totalCount,
                connectedMcpCount = servers.count { it.isConnected },
                onManageTools = { navigate(SettingsDestination.TOOLS_MANAGEMENT) },
                mcpServers = servers,
                configuredChannelCount = uiState.dashboard.channelSummary.configuredCount,
                onManageMcp = { navigate(SettingsDestination.MCP) },
                onOpenChannels = { navigate(SettingsDestination.CHANNELS) },
                credentials = credentials.filter { it.fieldCount > 0 },
                channelsContent = {},
                onAddCustomTool = { navigate(SettingsDestination.STORE) },
                installedCount = uiState.dashboard.storeSummary.installedItemCount,
                tools = tools,
                modifier = modifier,
            )
        }
    }
}

/** The heartbeat alarm's period (BackgroundTaskManager's 15 minutes), in seconds. */
private const val HEARTBEAT_INTERVAL_SECONDS = 15 * 60

/** An available update: open the store listing, or skip this version. */
@Composable
private fun AppUpdateDialog(uiState: AppRootUiState, onOpenAppUpdateStore: () -> Unit, onSkipAppUpdate: () -> Unit) {
    // The dialog shows only while an update is available and its latest version has not been
    // skipped.
    val update = uiState.appUpdate
    if (!update.updateAvailable || update.skippedVersion == update.latestVersion) return
    // Dismissing the dialog by tapping outside or going back counts as skipping this version, the
    // same as the dismiss button. The title is the latest version string.
    AlertDialog(
        onDismissRequest = onSkipAppUpdate,
        title = { Text(update.latestVersion) },
        text = { Text(update.releaseNotes) },
        confirmButton = { TextButton(onClick = onOpenAppUpdateStore) { Text(stringResource(R.string.settings_check_updates)) } },
        dismissButton = { TextButton(onClick = onSkipAppUpdate) { Text(stringResource(R.string.dismiss)) } },
    )
}
