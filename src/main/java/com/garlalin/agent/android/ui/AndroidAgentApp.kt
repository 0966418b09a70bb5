/*
 * Builds the app's whole Compose UI from one AppRootViewModel state stream. Three screens act as
 * gates in a fixed order: an onboarding wizard, an AI data-consent screen and a sign-in page. Only
 * a state that passes all three reaches the drawer-and-scaffold shell with chat and settings. The
 * wizard's provider choice is turned into settings calls (configuration, key, active provider)
 * before onboarding is marked complete. The shell forwards nearly every user action to view-model
 * methods or AppEnvironment helpers and keeps only small saveable UI flags of its own. A
 * tool-approval dialog, fed by AppEnvironment's approval manager, is drawn above whichever screen
 * is current.
 */
package com.garlalin.agent.android.ui

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.os.LocaleList
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Computer
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.config.LlmProviderType
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.settings.KnowledgeBaseScreen
import com.garlalin.agent.android.ui.theme.AgentTheme
import kotlinx.coroutines.launch

/**
 * The app's root composable (MainActivity's content): the view model from the default factory, the
 * theme, then the onboarding wizard, the AI data-consent screen or the sign-in page while the state
 * asks for them, else the shell (drawer, chat or settings).
 */
@Composable
fun AndroidAgentApp() {
    // NewInstanceFactory builds AppRootViewModel through its no-argument constructor. The instance
    // is kept by the enclosing ViewModelStoreOwner, so it and its state outlive recomposition and
    // configuration changes instead of being rebuilt on each call.
    val viewModel: AppRootViewModel = viewModel(factory = ViewModelProvider.NewInstanceFactory())
    // Every gate below reads this snapshot, and each new emission recomposes the root. So a single
    // state change can switch screens: for example, completeOnboarding flipping
    // hasCompletedOnboarding hands the screen to the consent page.
    val uiState by viewModel.uiState.collectAsState()
    val uriHandler = LocalUriHandler.current
    // Google's web sign-in fallback and the checkout page are opened in the browser once.
    LaunchedEffect(uiState.pendingExternalUrl) {
        // The effect restarts whenever the URL changes. A null URL ends it at once, so nothing
        // opens until a new non-null value arrives.
        val url = uiState.pendingExternalUrl ?: return@LaunchedEffect
        // Any exception from opening the URI is swallowed, and the URL is consumed either way, so
        // this effect does not retry a failed open.
        runCatching { uriHandler.openUri(url) }
        viewModel.consumePendingExternalUrl()
    }
    AgentTheme {
        // Branches are tested top to bottom: onboarding outranks consent, consent outranks
        // sign-in, and only a state that clears all three reaches the shell.
        when {
            // Provider settings are written before completeOnboarding. The uiState used to find
            // the provider entry is the one captured at this recomposition.
            !uiState.hasCompletedOnboarding -> OnboardingWizard { result ->
                applyProviderSetup(viewModel, uiState, result)
                viewModel.completeOnboarding()
            }
            !uiState.hasAcceptedAiConsent -> AiDataConsentScreen(onAccept = viewModel::acceptAiConsent)
            // needsSignIn can only be true on the CHAT destination. Any other destination reaches
            // the shell even without a token.
            needsSignIn(uiState) -> AuthPage(viewModel)
            else -> AppShell(viewModel, uiState)
        }
        // A tool call held by the approval manager waits for this prompt's approve or deny.
        val approvals = AppEnvironment.approvalManager
        val pending by approvals.pendingRequests.collectAsState()
        // getAutoApproveRules is a plain call, not observed state. Bumping this counter after a
        // rule is removed makes the remember below read the rules again, so the dialog drops the
        // removed rule.
        var rulesVersion by remember { mutableStateOf(0) }
        // Only the first pending request is shown. Later ones wait until it leaves
        // pendingRequests; the rules list is re-read for each new request id.
        pending.firstOrNull()?.let { request ->
            ToolApprovalDialog(
                request = request,
                autoApproveRules = remember(request.id, rulesVersion) { approvals.getAutoApproveRules() },
                onApprove = { approvals.approve(request.id, it) },
                onDeny = { approvals.deny(request.id) },
                onRemoveRule = { approvals.removeAutoApproveRule(it); rulesVersion++ },
            )
        }
    }
}

/** The hosted proxy answers only a signed-in user, so choosing it without a token asks for sign-in first. */
private fun needsSignIn(uiState: AppRootUiState): Boolean =
    uiState.destination == RootDestination.CHAT &&
        activeProvider(uiState)?.type == LlmProviderType.PROXY && uiState.settings.authToken.isNullOrBlank()

/** The wizard's choice saved as the settings screen saves it: configuration, key, then made active. */
private fun applyProviderSetup(viewModel: AppRootViewModel, uiState: AppRootUiState, result: ProviderSetupResult) {
    // Translates the wizard's LLMProviderType into the settings' LlmProviderType, for example
    // CUSTOM becomes CUSTOM_OPEN_AI. The when is an exhaustive expression, so a new wizard entry
    // will not compile until it is mapped here.
    val type = when (result.providerType) {
        LLMProviderType.PROXY -> LlmProviderType.PROXY
        LLMProviderType.ANTHROPIC -> LlmProviderType.ANTHROPIC
        LLMProviderType.OPENAI -> LlmProviderType.OPEN_AI
        LLMProviderType.OLLAMA -> LlmProviderType.OLLAMA
        LLMProviderType.CUSTOM -> LlmProviderType.CUSTOM_OPEN_AI
    }
    // The first settings entry of the mapped type is the one updated. If there is none, the
    // function returns without saving, and the caller still completes onboarding, so the wizard's
    // choice is dropped.
    val provider = uiState.settings.providers.firstOrNull { it.type == type } ?: return
    // The proxy takes no model, URL, format or key from the wizard, so it is only made active.
    if (type != LlmProviderType.PROXY) {
        // Only APIFormat.ANTHROPIC keeps its own format; every other wizard format is saved as
        // OPEN_AI_CHAT. For example, choosing the OPENAI type leaves apiFormat at OPENAI, which
        // maps to OPEN_AI_CHAT.
        val format = if (result.apiFormat == APIFormat.ANTHROPIC) ApiFormat.ANTHROPIC else ApiFormat.OPEN_AI_CHAT
        viewModel.saveProviderConfiguration(provider.id, result.model, result.baseURL, format)
        // A blank key is not written. An empty optional key field therefore leaves any stored key
        // untouched rather than overwriting it with an empty one.
        if (result.apiKey.isNotBlank()) viewModel.saveProviderKey(provider.id, result.apiKey)
    }
    // Activation comes last, after configuration and key are saved, so the provider is only
    // switched to once its settings are in place.
    viewModel.setActiveProvider(provider.id)
}

/**
 * Follows the ContextWrapper chain through baseContext until an Activity turns up. A chain that
 * ends in a context that is not a wrapper yields null, and the sign-in and purchase calls then
 * receive that null.
 */
private fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}

@Composable
private fun AppShell(viewModel: AppRootViewModel, uiState: AppRootUiState) {
    // Run states and proactive tools come from their own view-model flows, separate from uiState,
    // and are passed straight into the shell content.
    val runStates by viewModel.runStates.collectAsState()
    val proactiveTools by viewModel.proactiveTools.collectAsState()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    val scope = rememberCoroutineScope()
    val drawerState = rememberDrawerState(DrawerValue.Closed)
    // Set when a search hit is opened and passed to MainShellContent as MutableState holders, so
    // the chat content can both read and write them. rememberSaveable keeps them across activity
    // recreation.
    val pendingFocusConversationId = rememberSaveable { mutableStateOf<String?>(null) }
    val pendingFocusMessageId = rememberSaveable { mutableStateOf<String?>(null) }
    // Also handed over as a MutableState, so MainShellContent can open the sheet while this
    // function draws and closes it.
    val showConversationSettings = rememberSaveable { mutableStateOf(false) }
    // While true, the knowledge-base page replaces the drawer and scaffold entirely; its back
    // action clears it.
    var showKnowledgeBase by rememberSaveable { mutableStateOf(false) }
    val conversations = uiState.conversations
    // Null when the active id is null or matches no loaded conversation. In that case the parent
    // lookup yields null and the settings sheet is not drawn.
    val active = conversations.firstOrNull { it.id == uiState.activeConversationId }
    // The parent of a branched conversation, looked up only among the loaded conversations; null
    // if it is not there.
    val parent = active?.parentConversationId?.let { id -> conversations.firstOrNull { it.id == id } }
    // The chat always has a conversation to show: a new install (or an emptied list) starts one.
    LaunchedEffect(uiState.activeConversationId == null) {
        if (uiState.activeConversationId == null) viewModel.createConversation()
    }
    // The effect above is composed before this return, so a conversation is still created while
    // the knowledge base is open. The conversation settings sheet further down is not drawn until
    // the page closes.
    if (showKnowledgeBase) {
        KnowledgeBaseScreen(onBack = { showKnowledgeBase = false })
        return
    }
    // drawerState.close suspends while the drawer animates, so it has to run in the composition's
    // coroutine scope.
    val closeDrawer: () -> Unit = { scope.launch { drawerState.close() } }
    ModalNavigationDrawer(
        drawerState = drawerState,
        drawerContent = {
            ModalDrawerSheet {
                // Selecting or creating a conversation also closes the drawer; pin, rename, delete
                // and folder actions leave it open. Opening a search result stores the target
                // conversation and message ids first and then selects the conversation, so the
                // focus request is in place when the chat shows it.
                ConversationDrawer(
                    conversations = conversations,
                    activeConversationId = uiState.activeConversationId,
                    folders = uiState.settings.chatFolders,
                    onSelectConversation = { viewModel.selectConversation(it); closeDrawer() },
                    onCreateConversation = { viewModel.createConversation(); closeDrawer() },
                    onSetConversationPinned = viewModel::setConversationPinned,
                    onRenameConversation = viewModel::renameConversation,
                    onDeleteConversation = viewModel::deleteConversation,
                    onSaveConversationFolder = viewModel::saveConversationFolder,
                    onCreateChatFolder = viewModel::createChatFolder,
                    onDeleteChatFolder = viewModel::deleteChatFolder,
                    onSearchMessages = { query ->
                        viewModel.repository.searchMessages(query).map { hit ->
                            val message = conversations.firstOrNull { it.id == hit.conversationId }
                                ?.messages?.firstOrNull { it.id == hit.messageId }
                            // Each repository hit is filled in from the in-memory conversation.
                            // role is the lower-cased name of the message role, and the label is
                            // the first 16 characters of createdAt's text with T turned into a
                            // space, which for ISO-8601 text leaves the date plus hours and
                            // minutes. Both are empty strings when the message is not in the
                            // loaded list.
                            SearchResult(
                                conversationId = hit.conversationId,
                                conversationTitle = hit.conversationTitle,
                                messageId = hit.messageId,
                                matchText = hit.snippet,
                                role = message?.role?.name?.lowercase().orEmpty(),
                                timestampLabel = message?.createdAt?.toString()?.take(16)?.replace('T', ' ').orEmpty(),
                            )
                        }
                    },
                    onOpenSearchResult = { result ->
                        pendingFocusConversationId.value = result.conversationId
                        pendingFocusMessageId.value = result.messageId
                        viewModel.selectConversation(result.conversationId)
                        closeDrawer()
                    },
                )
            }
        },
    ) {
        // safeDrawingPadding keeps bars and content clear of system bars and cutouts.
        // MainShellContent receives almost every action as a view-model or AppEnvironment
        // reference, and its result is invoked with innerPadding. A null API format from settings
        // is saved as OPEN_AI_CHAT. Google sign-in and Play purchases get the Activity found by
        // findActivity, which may be null.
        Scaffold(
            modifier = Modifier.safeDrawingPadding(),
            topBar = {
                if (uiState.destination == RootDestination.CHAT) {
                    Row {
                        // The top bar appears only on the chat destination. Opening the drawer
                        // also suspends for its animation, hence the launch; the test tags name
                        // both buttons for UI tests.
                        IconButton(onClick = { scope.launch { drawerState.open() } }, modifier = Modifier.testTag("app-drawer")) {
                            Icon(Icons.Filled.Menu, contentDescription = null)
                        }
                        // Weight 1 takes all the remaining width, pushing the settings button to
                        // the far end of the row.
                        Spacer(Modifier.weight(1f))
                        IconButton(onClick = viewModel::openSettings, modifier = Modifier.testTag("app-settings")) {
                            Icon(Icons.Filled.Settings, contentDescription = null)
                        }
                    }
                }
            },
        ) { innerPadding ->
            MainShellContent(
                uiState = uiState,
                activeConversation = active,
                onSetActiveProvider = viewModel::setActiveProvider,
                onSaveProviderKey = viewModel::saveProviderKey,
                onSaveProviderConfiguration = { id, model, baseUrl, format ->
                    viewModel.saveProviderConfiguration(id, model, baseUrl, format ?: ApiFormat.OPEN_AI_CHAT)
                },
                onSaveAuthToken = viewModel::saveAuthToken,
                onSaveCustomServerUrl = viewModel::saveCustomServerUrl,
                onSetRegion = viewModel::setRegion,
                onSaveSystemPrompt = viewModel::saveSystemPrompt,
                onSetMemoryEnabled = viewModel::setMemoryEnabled,
                onUpdateAgentConfig = viewModel::updateAgentConfig,
                onToggleIntermediateSteps = viewModel::toggleIntermediateSteps,
                onSetToolEnabled = viewModel::setToolEnabled,
                onSetSkillEnabled = viewModel::setSkillEnabled,
                onSearchStore = viewModel::searchStore,
                onInstallStoreItem = viewModel::installStoreItem,
                onUninstallStoreItem = viewModel::uninstallStoreItem,
                onRefreshMeshSurface = viewModel::refreshMeshSurface,
                onStartMeshPairing = viewModel::startMeshPairing,
                onCheckMeshPairing = viewModel::checkMeshPairing,
                onCompleteMeshPairingFromQr = viewModel::completeMeshPairingFromQr,
                onScanMeshPairingWithCamera = { viewModel.scanMeshPairingQr(true) },
                onScanMeshPairingFromPhotoLibrary = { viewModel.scanMeshPairingQr(false) },
                onUnpairMesh = viewModel::unpairMesh,
                onRefreshChannels = viewModel::refreshChannels,
                onOpenTelegramRelayChats = viewModel::openTelegramRelayChats,
                onOpenConfiguredChannel = viewModel::openConfiguredChannel,
                onOpenChannelChat = viewModel::openChannelChat,
                onMarkChannelChatRead = viewModel::markChannelChatRead,
                onConnectChannel = viewModel::connectChannel,
                onSetChannelEnabled = viewModel::setChannelEnabled,
                onDisconnectChannel = viewModel::disconnectChannel,
                onStartTelegramUserQrAuth = viewModel::startTelegramUserQrAuth,
                onCheckTelegramUserQrAuth = viewModel::checkTelegramUserQrAuth,
                onStartTelegramUserPhoneAuth = viewModel::startTelegramUserPhoneAuth,
                onSubmitTelegramUserCode = viewModel::submitTelegramUserCode,
                onSubmitTelegramUserPassword = viewModel::submitTelegramUserPassword,
                onDisconnectTelegramUser = viewModel::disconnectTelegramUser,
                onLogin = viewModel::login,
                onRegister = viewModel::register,
                onRefreshAccount = viewModel::refreshAccount,
                onLoadUsage = viewModel::loadUsage,
                onStartTrial = viewModel::startTrial,
                onOpenCheckout = viewModel::openCheckout,
                onStartGoogleSignIn = { viewModel.startGoogleSignIn(context.findActivity()) },
                onRefreshAppUpdateStatus = viewModel::refreshAppUpdateStatus,
                onOpenAppUpdateStore = viewModel::openAppUpdateStore,
                onSkipAppUpdate = viewModel::skipAppUpdate,
                onOpenManageSubscriptions = {
                    runCatching { uriHandler.openUri("https://play.google.com/store/account/subscriptions") }
                },
                onRefreshBillingCatalog = viewModel::refreshBillingCatalog,
                onRestorePlayPurchases = viewModel::restorePlayPurchases,
                onPurchaseWithPlay = { plan -> viewModel.purchaseWithPlayBilling(context.findActivity(), plan) },
                onDeleteAccount = viewModel::deleteAccount,
                onLogout = viewModel::logout,
                onOpenChat = viewModel::openChat,
                runStates = runStates,
                activeParentConversation = parent,
                pendingFocusConversationId = pendingFocusConversationId,
                pendingFocusMessageId = pendingFocusMessageId,
                onSelectConversation = viewModel::selectConversation,
                onCreateConversation = viewModel::createConversation,
                onBranchConversationFromMessage = viewModel::branchConversationFromMessage,
                onClearConversationMessages = viewModel::clearConversationMessages,
                showConversationSettings = showConversationSettings,
                onSetConversationModelOverride = viewModel::setConversationModelOverride,
                onShareConversationText = { AppEnvironment.shareText(it) },
                onCopyMessageText = { AppEnvironment.copyTextToClipboard(it) },
                onShareMessageAttachment = AppEnvironment::shareMessageAttachment,
                onSendMessage = { viewModel.sendMessage(it) },
                onSendMessageWithReply = { text, replyToId -> viewModel.sendMessage(text, replyToId) },
                onSendContentBlocks = { viewModel.sendMessage(it) },
                onSendContentBlocksWithReply = { blocks, replyToId -> viewModel.sendMessage(blocks, replyToId) },
                onCaptureImageAttachment = DefaultChatComposerInputController::captureImage,
                onImportFileAttachments = DefaultChatComposerInputController::importFiles,
                onStartVoiceInput = DefaultChatComposerInputController::startVoiceRecording,
                onStopVoiceInput = DefaultChatComposerInputController::stopVoiceRecording,
                onCancelVoiceInput = DefaultChatComposerInputController::cancelVoiceRecording,
                onShareConversationPdf = { AppEnvironment.shareConversationPdf(it) },
                onClearMemory = viewModel::clearMemory,
                onOpenKnowledgeBase = { showKnowledgeBase = true },
                onDeleteAllConversations = viewModel::deleteAllConversations,
                onUpdateSettings = viewModel::updateSettings,
                onAddSkill = viewModel::addSkill,
                onDeleteSkill = viewModel::deleteSkill,
                onDeleteCustomTool = viewModel::deleteCustomTool,
                onClearSubagentHistory = viewModel::clearSubagentHistory,
                // The per-app language (Android 13 and later), which recreates the activity in it.
                onSelectLanguage = { code ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // Setting applicationLocales on the platform LocaleManager changes the
                        // app's own language. LocaleList.forLanguageTags parses the code as
                        // comma-separated BCP 47 tags. Below Android 13 the selection does
                        // nothing, and if the service is missing the safe call skips the
                        // assignment.
                        context.getSystemService(LocaleManager::class.java)?.applicationLocales = LocaleList.forLanguageTags(code)
                    }
                },
                proactiveTools = proactiveTools,
                onStartProactiveTool = viewModel::startProactiveTool,
                onStopProactiveTool = viewModel::stopProactiveTool,
                onPublishSkill = viewModel::publishSkill,
                onPublishTool = viewModel::publishTool,
            )(innerPadding)
        }
    }
    // Drawn outside the drawer, and only while a conversation is active. Saving writes the draft
    // for that conversation's id and closes the sheet; dismissing closes it without saving.
    if (showConversationSettings.value && active != null) {
        ConversationSettingsSheet(
            conversation = active,
            settings = uiState.conversationSettings,
            onSave = { draft ->
                viewModel.saveConversationSettings(active.id, draft)
                showConversationSettings.value = false
            },
            onDismiss = { showConversationSettings.value = false },
        )
    }
}

/** One page of the onboarding wizard: title, text, its content, then back / next. */
@Composable
private fun WizardPage(
    title: String,
    description: String,
    step: Int,
    onBack: () -> Unit,
    nextLabel: String,
    onNext: () -> Unit,
    content: @Composable () -> Unit,
) {
    // Scrolls vertically so long pages and the button row stay reachable on small screens; the
    // padding order keeps system bars clear first and then adds a 24 dp margin.
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
        // SpaceBetween puts back at the start and next at the end of the row.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
            // On step 0 there is no back button. The 1 dp spacer takes its place as the first
            // child, so SpaceBetween still pushes next to the right edge.
            if (step > 0) {
                OutlinedButton(onClick = onBack, modifier = Modifier.testTag("onboarding-back")) {
                    Text(stringResource(R.string.onboarding_back))
                }
            } else {
                Spacer(Modifier.width(1.dp))
            }
            Button(onClick = onNext, modifier = Modifier.testTag("onboarding-next")) { Text(nextLabel) }
        }
    }
}

/**
 * The onboarding wizard: welcome, provider choice (with key, base URL, model and API format where
 * the provider takes them), privacy, then the tools showcase whose button finishes with the chosen
 * provider.
 */
@Composable
private fun OnboardingWizard(onFinish: (ProviderSetupResult) -> Unit) {
    // Every field uses rememberSaveable, so the current step and everything typed survive activity
    // recreation while the wizard is open.
    var step by rememberSaveable { mutableStateOf(0) }
    // Starts on PROXY with that type's default base URL (empty when it has none) and default
    // model, the same values the row handler sets when a type is chosen.
    var providerType by rememberSaveable { mutableStateOf(LLMProviderType.PROXY) }
    var apiKey by rememberSaveable { mutableStateOf("") }
    var baseUrl by rememberSaveable { mutableStateOf(LLMProviderType.PROXY.defaultBaseURL.orEmpty()) }
    var model by rememberSaveable { mutableStateOf(LLMProviderType.PROXY.defaultModel) }
    // OPENAI is the default format; the selection handler switches it to ANTHROPIC only for the
    // ANTHROPIC type.
    var apiFormat by rememberSaveable { mutableStateOf(APIFormat.OPENAI) }
    val next = stringResource(R.string.onboarding_next)
    // Back only decrements the step, and WizardPage hides it on step 0, so the step cannot go
    // below 0 this way.
    val back = { step -= 1 }
    // Steps 0 to 2 are matched explicitly and else is the final tools page, reached at step 3. Its
    // button does not advance the step: it trims key, base URL and model and hands them to
    // onFinish with the chosen type and format.
    when (step) {
        0 -> WizardPage(
            stringResource(R.string.onboarding_title), stringResource(R.string.onboarding_subtitle), step, back,
            stringResource(R.string.onboarding_get_started), { step = 1 },
        ) { Text(stringResource(R.string.onboarding_description)) }
        1 -> WizardPage(
            stringResource(R.string.onboarding_provider_title), stringResource(R.string.onboarding_provider_description),
            step, back, next, { step = 2 },
        ) {
            // One selectable row for each wizard entry, in declaration order. The radio button has
            // no click handler of its own, so the whole row takes the tap.
            LLMProviderType.entries.forEach { type ->
                val (name, description) = providerTexts(type)
                Row(
                    Modifier.fillMaxWidth().selectable(selected = type == providerType) {
                        // Choosing a type resets base URL, model and format to that type's
                        // defaults, which throws away anything typed for the previous type. The
                        // API key is left as it was.
                        providerType = type
                        baseUrl = type.defaultBaseURL.orEmpty()
                        model = type.defaultModel
                        apiFormat = if (type == LLMProviderType.ANTHROPIC) APIFormat.ANTHROPIC else APIFormat.OPENAI
                    }.testTag("onboarding-provider-${type.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(selected = type == providerType, onClick = null)
                    Column(Modifier.padding(start = 8.dp)) {
                        // The proxy row shows a recommended suffix after its name.
                        Text(
                            if (type == LLMProviderType.PROXY) "$name · ${stringResource(R.string.onboarding_provider_recommended)}" else name,
                            fontWeight = FontWeight.SemiBold,
                        )
                        Text(description, style = MaterialTheme.typography.bodySmall)
                    }
                }
            }
            // The proxy needs no configuration, so these fields only appear for the other types.
            if (providerType != LLMProviderType.PROXY) {
                Text(stringResource(R.string.provider_setup_configuration), fontWeight = FontWeight.SemiBold)
                // Only types that accept a custom endpoint show the base URL field. For the rest,
                // the default URL set on selection goes through unchanged.
                if (providerType.supportsBaseURL) {
                    OutlinedTextField(
                        baseUrl, { baseUrl = it }, Modifier.fillMaxWidth().testTag("onboarding-base-url"),
                        label = { Text(stringResource(R.string.provider_setup_base_url)) }, singleLine = true,
                    )
                }
                // The key field is shown for every non-proxy type; requiresAPIKey only picks the
                // label. Nothing stops the user moving on with the field blank.
                OutlinedTextField(
                    apiKey, { apiKey = it }, Modifier.fillMaxWidth().testTag("onboarding-api-key"),
                    label = {
                        Text(stringResource(if (providerType.requiresAPIKey) R.string.provider_setup_api_key else R.string.provider_setup_api_key_optional))
                    },
                    singleLine = true,
                )
                OutlinedTextField(
                    model, { model = it }, Modifier.fillMaxWidth().testTag("onboarding-model"),
                    label = { Text(stringResource(R.string.provider_setup_model)) }, singleLine = true,
                )
                // Only CUSTOM lets the user pick the wire format; other types keep the format set
                // when they were selected.
                if (providerType == LLMProviderType.CUSTOM) {
                    Text(stringResource(R.string.provider_setup_api_format))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        APIFormat.entries.forEach { format ->
                            FilterChip(apiFormat == format, { apiFormat = format }, { Text(format.displayName) })
                        }
                    }
                }
            }
        }
        2 -> WizardPage(
            stringResource(R.string.onboarding_privacy_title), stringResource(R.string.onboarding_description), step, back, next, { step = 3 },
        ) {
            // Title and description resource pairs, rendered in list order as a bold heading
            // followed by small text.
            listOf(
                R.string.onboarding_privacy_device_title to R.string.onboarding_privacy_device_description,
                R.string.onboarding_privacy_memory_title to R.string.onboarding_privacy_memory_description,
                R.string.onboarding_privacy_extensions_title to R.string.onboarding_privacy_extensions_description,
                R.string.onboarding_privacy_proactive_title to R.string.onboarding_privacy_proactive_description,
            ).forEach { (title, description) ->
                Text(stringResource(title), fontWeight = FontWeight.SemiBold)
                Text(stringResource(description), style = MaterialTheme.typography.bodySmall)
            }
        }
        else -> WizardPage(
            stringResource(R.string.onboarding_tools_title), stringResource(R.string.onboarding_tools_description), step, back,
            stringResource(R.string.onboarding_get_started),
            { onFinish(ProviderSetupResult(providerType, apiKey.trim(), baseUrl.trim(), model.trim(), apiFormat)) },
        ) {
            // The tool categories are joined into a single line, separated by middle dots.
            Text(
                listOf(
                    R.string.onboarding_tools_chip_ai, R.string.onboarding_tools_chip_calendar, R.string.onboarding_tools_chip_camera,
                    R.string.onboarding_tools_chip_communication, R.string.onboarding_tools_chip_files, R.string.onboarding_tools_chip_search,
                    R.string.onboarding_tools_chip_system, R.string.onboarding_tools_chip_custom,
                ).map { stringResource(it) }.joinToString(" · "),
            )
            Text(stringResource(R.string.onboarding_showcase_title), fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.onboarding_showcase_description), style = MaterialTheme.typography.bodySmall)
            // Each showcase is a title followed by its steps.
            listOf(
                R.string.onboarding_showcase_trip_title to listOf(
                    R.string.onboarding_showcase_trip_step_1, R.string.onboarding_showcase_trip_step_2,
                    R.string.onboarding_showcase_trip_step_3, R.string.onboarding_showcase_trip_step_4,
                ),
                R.string.onboarding_showcase_report_title to listOf(
                    R.string.onboarding_showcase_report_step_1, R.string.onboarding_showcase_report_step_2,
                    R.string.onboarding_showcase_report_step_3, R.string.onboarding_showcase_report_step_4,
                ),
            ).forEach { (title, steps) ->
                Text(stringResource(title), fontWeight = FontWeight.SemiBold)
                // index counts from 0, so the first step prints as 1.
                steps.forEachIndexed { index, stepText -> Text("${index + 1}. ${stringResource(stepText)}") }
            }
        }
    }
}

/**
 * Composable only because stringResource reads resources from the composition. Returns the name
 * and description shown on a wizard row.
 */
@Composable
private fun providerTexts(type: LLMProviderType): Pair<String, String> = when (type) {
    LLMProviderType.PROXY -> stringResource(R.string.onboarding_provider_spectrion_name) to stringResource(R.string.onboarding_provider_spectrion_description)
    LLMProviderType.ANTHROPIC -> stringResource(R.string.onboarding_provider_anthropic_name) to stringResource(R.string.onboarding_provider_anthropic_description)
    LLMProviderType.OPENAI -> stringResource(R.string.onboarding_provider_openai_name) to stringResource(R.string.onboarding_provider_openai_description)
    LLMProviderType.OLLAMA -> stringResource(R.string.onboarding_provider_ollama_name) to stringResource(R.string.onboarding_provider_ollama_description)
    LLMProviderType.CUSTOM -> stringResource(R.string.onboarding_provider_custom_name) to stringResource(R.string.onboarding_provider_custom_description)
}

/** What is sent, who receives it (one row per provider) and how it is used; accepted only once the box is ticked. */
@Composable
private fun AiDataConsentScreen(onAccept: () -> Unit) {
    // The tick survives recreation through rememberSaveable; the accept button stays disabled
    // until it is set.
    var agreed by rememberSaveable { mutableStateOf(false) }
    // One row per provider option. The last flag marks a local provider, and the Computer-icon row
    // is the only one set; the flag only changes the icon tint below.
    val rows = listOf(
        ConsentProviderRow(Icons.Filled.Cloud, stringResource(R.string.ai_data_consent_provider_spectrion), stringResource(R.string.ai_data_consent_provider_spectrion_detail), false),
        ConsentProviderRow(Icons.Filled.Cloud, stringResource(R.string.ai_data_consent_provider_openai), stringResource(R.string.ai_data_consent_provider_openai_detail), false),
        ConsentProviderRow(Icons.Filled.Cloud, stringResource(R.string.ai_data_consent_provider_anthropic), stringResource(R.string.ai_data_consent_provider_anthropic_detail), false),
        ConsentProviderRow(Icons.Filled.Computer, stringResource(R.string.ai_data_consent_provider_ollama), stringResource(R.string.ai_data_consent_provider_ollama_detail), true),
        ConsentProviderRow(Icons.Filled.Cloud, stringResource(R.string.ai_data_consent_provider_custom), stringResource(R.string.ai_data_consent_provider_custom_detail), false),
    )
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp).verticalScroll(rememberScrollState()).testTag("ai-consent"),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.ai_data_consent_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.ai_data_consent_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(stringResource(R.string.ai_data_consent_what_sent), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.ai_data_consent_what_sent_detail), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.ai_data_consent_who_receives), fontWeight = FontWeight.SemiBold)
        rows.forEach { row ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Local providers are tinted with the tertiary colour, remote ones with the
                // primary colour.
                Icon(row.icon, contentDescription = null, tint = if (row.isLocal) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.primary)
                Column(Modifier.padding(start = 8.dp)) {
                    Text(row.name, fontWeight = FontWeight.SemiBold)
                    Text(row.detail, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        Text(stringResource(R.string.ai_data_consent_how_used), fontWeight = FontWeight.SemiBold)
        Text(stringResource(R.string.ai_data_consent_how_used_detail), style = MaterialTheme.typography.bodySmall)
        Text(stringResource(R.string.ai_data_consent_privacy_policy), style = MaterialTheme.typography.bodySmall)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(agreed, { agreed = it }, Modifier.testTag("ai-consent-toggle"))
            Text(stringResource(R.string.ai_data_consent_toggle))
        }
        // enabled follows the checkbox, so onAccept cannot fire before the box is ticked.
        Button(onClick = onAccept, enabled = agreed, modifier = Modifier.fillMaxWidth().testTag("ai-consent-accept")) {
            Text(stringResource(R.string.ai_data_consent_accept))
        }
    }
}

/** Sign-in for the hosted proxy: Google sign-in, and the footer's way to settings (other providers, email sign-in). */
@Composable
private fun AuthPage(viewModel: AppRootViewModel) {
    // Used only to find the Activity that Google sign-in receives.
    val context = LocalContext.current
    // Collects uiState itself rather than taking it as a parameter, so busy and error changes show
    // here as they arrive.
    val uiState by viewModel.uiState.collectAsState()
    Column(
        Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp).testTag("auth-page"),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(stringResource(R.string.auth_page_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(stringResource(R.string.auth_page_subtitle), color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Disabled while isAccountBusy is set, so repeated taps cannot start another sign-in
        // meanwhile.
        Button(
            onClick = { viewModel.startGoogleSignIn(context.findActivity()) },
            enabled = !uiState.isAccountBusy,
            modifier = Modifier.fillMaxWidth().testTag("auth-google"),
        ) { Text(stringResource(R.string.auth_page_google_button)) }
        // The account error, if there is one, appears in the error colour under the button.
        uiState.accountErrorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Settings is reachable from here. Once the destination is no longer CHAT, needsSignIn is
        // false and the root shows the shell instead of this page.
        TextButton(onClick = viewModel::openSettings, modifier = Modifier.testTag("auth-footer")) {
            Text(stringResource(R.string.auth_page_footer))
        }
    }
}
