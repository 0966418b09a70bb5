package com.garlalin.agent.android.ui

import android.speech.SpeechRecognizer
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.state.AndroidChannelType
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.ui.settings.SettingsNavHost

/**
 * Root content for the main shell, used as the scaffold body lambda: it receives the scaffold's
 * inner padding and picks the chat screen or the settings host from uiState.destination. It holds
 * no state of its own; every action is forwarded to the callbacks given at construction, and the
 * only state it writes is the MutableState holders passed in (pending focus target and the
 * conversation-settings flag).
 */
internal class MainShellContent(
    private val uiState: AppRootUiState,
    private val activeConversation: Conversation?,
    private val onSetActiveProvider: (String) -> Unit,
    private val onSaveProviderKey: (String, String) -> Unit,
    private val onSaveProviderConfiguration: (String, String, String, ApiFormat?) -> Unit,
    private val onSaveAuthToken: (String) -> Unit,
    private val onSaveCustomServerUrl: (String) -> Unit,
    private val onSetRegion: (String) -> Unit,
    private val onSaveSystemPrompt: (String) -> Unit,
    private val onSetMemoryEnabled: (Boolean) -> Unit,
    private val onUpdateAgentConfig: (AgentConfig) -> Unit,
    private val onToggleIntermediateSteps: () -> Unit,
    private val onSetToolEnabled: (String, Boolean) -> Unit,
    private val onSetSkillEnabled: (String, Boolean) -> Unit,
    private val onSearchStore: (String, String) -> Unit,
    private val onInstallStoreItem: (MarketplaceInstallRequest) -> Unit,
    private val onUninstallStoreItem: (MarketplaceUiItem) -> Unit,
    private val onRefreshMeshSurface: () -> Unit,
    private val onStartMeshPairing: () -> Unit,
    private val onCheckMeshPairing: () -> Unit,
    private val onCompleteMeshPairingFromQr: (String) -> Unit,
    private val onScanMeshPairingWithCamera: () -> Unit,
    private val onScanMeshPairingFromPhotoLibrary: () -> Unit,
    private val onUnpairMesh: () -> Unit,
    private val onRefreshChannels: () -> Unit,
    private val onOpenTelegramRelayChats: () -> Unit,
    private val onOpenConfiguredChannel: (String) -> Unit,
    private val onOpenChannelChat: (String) -> Unit,
    private val onMarkChannelChatRead: (String) -> Unit,
    private val onConnectChannel: (AndroidChannelType, String, Map<String, String>) -> Unit,
    private val onSetChannelEnabled: (String, Boolean) -> Unit,
    private val onDisconnectChannel: (String) -> Unit,
    private val onStartTelegramUserQrAuth: () -> Unit,
    private val onCheckTelegramUserQrAuth: () -> Unit,
    private val onStartTelegramUserPhoneAuth: (String) -> Unit,
    private val onSubmitTelegramUserCode: (String) -> Unit,
    private val onSubmitTelegramUserPassword: (String) -> Unit,
    private val onDisconnectTelegramUser: () -> Unit,
    private val onLogin: (String, String) -> Unit,
    private val onRegister: (String, String) -> Unit,
    private val onRefreshAccount: () -> Unit,
    private val onLoadUsage: () -> Unit,
    private val onStartTrial: () -> Unit,
    private val onOpenCheckout: () -> Unit,
    private val onStartGoogleSignIn: () -> Unit,
    private val onRefreshAppUpdateStatus: () -> Unit,
    private val onOpenAppUpdateStore: () -> Unit,
    private val onSkipAppUpdate: () -> Unit,
    private val onOpenManageSubscriptions: () -> Unit,
    private val onRefreshBillingCatalog: () -> Unit,
    private val onRestorePlayPurchases: () -> Unit,
    private val onPurchaseWithPlay: (String) -> Unit,
    private val onDeleteAccount: () -> Unit,
    private val onLogout: () -> Unit,
    private val onOpenChat: () -> Unit,
    private val runStates: Map<String, ConversationRunState>,
    private val activeParentConversation: Conversation?,
    private val pendingFocusConversationId: MutableState<String?>,
    private val pendingFocusMessageId: MutableState<String?>,
    private val onSelectConversation: (String) -> Unit,
    private val onCreateConversation: () -> Unit,
    private val onBranchConversationFromMessage: (String, String) -> Unit,
    private val onClearConversationMessages: (String) -> Unit,
    private val showConversationSettings: MutableState<Boolean>,
    private val onSetConversationModelOverride: (String, String?) -> Unit,
    private val onShareConversationText: (String) -> Unit,
    private val onCopyMessageText: (String) -> Unit,
    private val onShareMessageAttachment: (MessageContentBlock) -> Boolean,
    private val onSendMessage: (String) -> Unit,
    private val onSendMessageWithReply: (String, String) -> Unit,
    private val onSendContentBlocks: (List<MessageContentBlock>) -> Unit,
    private val onSendContentBlocksWithReply: (List<MessageContentBlock>, String) -> Unit,
    private val onCaptureImageAttachment: suspend (Boolean) -> Result<MessageContentBlock.ImagePath>,
    private val onImportFileAttachments: suspend () -> Result<List<MessageContentBlock>>,
    private val onStartVoiceInput: suspend () -> Result<String>,
    private val onStopVoiceInput: suspend () -> Result<VoiceComposerCapture>,
    private val onCancelVoiceInput: suspend () -> Result<Unit>,
    private val onCopyConversationText: (String) -> Unit = onCopyMessageText,
    private val onShareConversationPdf: suspend (Conversation) -> Result<String?> = { Result.success(null) },
    private val onClearMemory: () -> Unit = {},
    private val onOpenKnowledgeBase: () -> Unit = {},
    private val onDeleteAllConversations: () -> Unit = {},
    private val onUpdateSettings: (AppSettingsSnapshot) -> Unit = {},
    private val onAddSkill: (String, String, String, List<String>) -> Unit = { _, _, _, _ -> },
    private val onDeleteSkill: (String) -> Unit = {},
    private val onDeleteCustomTool: (String) -> Unit = {},
    private val onClearSubagentHistory: () -> Unit = {},
    private val onSelectLanguage: (String) -> Unit = {},
    private val proactiveTools: List<ProactiveToolInfo> = emptyList(),
    private val onStartProactiveTool: (String) -> Unit = {},
    private val onStopProactiveTool: (String) -> Unit = {},
    private val onPublishSkill: (MarketplaceSkillPublishRequest) -> Unit = {},
    private val onPublishTool: (MarketplaceToolPublishRequest) -> Unit = {},
) : @Composable (PaddingValues) -> Unit {
    // Recomposes from the current values of the MutableState holders, so changing pendingFocus or
    // showConversationSettings elsewhere causes this content to recompose.
    @Composable
    override fun invoke(innerPadding: PaddingValues) {
        // Read into a local once so the null check below smart-casts it; the property is
        // read-only, and this keeps the checked value and the one captured by the lambdas the same
        // for this composition.
        val conversation = activeConversation
        // The padding is applied before the background, so the scaffold's bar areas are not
        // painted with the theme background by this box; only the area inside the inner padding
        // is.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.TopStart,
        ) {
            // Only CHAT and SETTINGS are handled; any other destination value would leave the box
            // empty apart from its background.
            when (uiState.destination) {
                // The focused message is passed only when the pending focus targets this
                // conversation, so a focus request aimed at another conversation stays pending
                // until that one becomes active. Going back to the parent clears any pending focus
                // first, then selects the parent if one exists; with no parent the back action
                // only clears the focus.
                RootDestination.CHAT -> {
                    // With no active conversation the chat destination renders nothing but the
                    // background-filled box; there is no placeholder or empty state here.
                    if (conversation != null) {
                        // Branching is bound to this conversation's id here, so the chat screen
                        // only supplies the message id. The per-conversation run state is looked
                        // up by id and is null when no run is tracked for it. Opening conversation
                        // settings only sets the shared flag to true; closing it is handled
                        // wherever that flag is read.
                        ChatScreen(
                            conversation = conversation,
                            runState = runStates[conversation.id],
                            availableModels = uiState.conversationSettings.availableModels,
                            defaultIntermediateStepsEnabled = uiState.settings.agentConfig.showIntermediateSteps,
                            parentConversationTitle = activeParentConversation?.displayTitle,
                            onBackToParent = {
                                pendingFocusConversationId.value = null
                                pendingFocusMessageId.value = null
                                activeParentConversation?.id?.let(onSelectConversation)
                            },
                            onNewSession = onCreateConversation,
                            focusedMessageId = pendingFocusMessageId.value
                                ?.takeIf { pendingFocusConversationId.value == conversation.id },
                            onFocusedMessageConsumed = { consumedMessageId ->
                                // Clear the pending focus only if it still targets the consumed message.
                                if (
                                    pendingFocusConversationId.value == conversation.id &&
                                    pendingFocusMessageId.value == consumedMessageId
                                ) {
                                    // Both fields are cleared together so a conversation id is
                                    // never left behind without its message id. The guard above
                                    // keeps a newer focus request alive: if the holders were
                                    // repointed to another conversation or message before this
                                    // callback ran, clearing them here would drop that request
                                    // unseen.
                                    pendingFocusConversationId.value = null
                                    pendingFocusMessageId.value = null
                                }
                            },
                            onBranchFromMessage = { messageId ->
                                onBranchConversationFromMessage(conversation.id, messageId)
                            },
                            onClearConversationMessages = onClearConversationMessages,
                            onOpenSettings = { showConversationSettings.value = true },
                            onToggleIntermediateSteps = onToggleIntermediateSteps,
                            onSetConversationModelOverride = { conversationId, model ->
                                onSetConversationModelOverride(conversationId, model)
                            },
                            onShareConversationText = { messageText ->
                                onShareConversationText(messageText)
                            },
                            onCopyMessageText = { messageText ->
                                onCopyMessageText(messageText)
                            },
                            onShareMessageAttachment = { attachment ->
                                onShareMessageAttachment(attachment)
                            },
                            onSend = { text ->
                                onSendMessage(text)
                            },
                            onSendWithReply = { text, replyToMessageId ->
                                onSendMessageWithReply(text, replyToMessageId)
                            },
                            onSendContentBlocks = { contentBlocks ->
                                onSendContentBlocks(contentBlocks)
                            },
                            onSendContentBlocksWithReply = { contentBlocks, replyToMessageId ->
                                onSendContentBlocksWithReply(contentBlocks, replyToMessageId)
                            },
                            onCaptureImage = { openCamera ->
                                onCaptureImageAttachment(openCamera)
                            },
                            onImportFiles = onImportFileAttachments,
                            onStartVoiceInput = onStartVoiceInput,
                            onStopVoiceInput = onStopVoiceInput,
                            onCancelVoiceInput = onCancelVoiceInput,
                            onCopyConversationText = onCopyConversationText,
                            onShareConversationPdf = onShareConversationPdf,
                            onClearMemory = onClearMemory,
                            onOpenKnowledgeBase = onOpenKnowledgeBase,
                        )
                    }
                }

                // Settings receives the whole uiState and every settings-related callback
                // unchanged; this class adds no filtering or wrapping on that path, unlike the
                // chat path where some callbacks are bound to the active conversation id.
                RootDestination.SETTINGS -> {
                    SettingsNavHost(
                        uiState = uiState,
                        onSetActiveProvider = onSetActiveProvider,
                        onSaveProviderKey = onSaveProviderKey,
                        onSaveProviderConfiguration = onSaveProviderConfiguration,
                        onSaveAuthToken = onSaveAuthToken,
                        onSaveCustomServerUrl = onSaveCustomServerUrl,
                        onSetRegion = onSetRegion,
                        onSaveSystemPrompt = onSaveSystemPrompt,
                        onSetMemoryEnabled = onSetMemoryEnabled,
                        onUpdateAgentConfig = onUpdateAgentConfig,
                        onToggleIntermediateSteps = onToggleIntermediateSteps,
                        onSetToolEnabled = onSetToolEnabled,
                        onSetSkillEnabled = onSetSkillEnabled,
                        onSearchStore = onSearchStore,
                        onInstallStoreItem = onInstallStoreItem,
                        onUninstallStoreItem = onUninstallStoreItem,
                        onRefreshMeshSurface = onRefreshMeshSurface,
                        onStartMeshPairing = onStartMeshPairing,
                        onCheckMeshPairing = onCheckMeshPairing,
                        onCompleteMeshPairingFromQr = onCompleteMeshPairingFromQr,
                        onScanMeshPairingWithCamera = onScanMeshPairingWithCamera,
                        onScanMeshPairingFromPhotoLibrary = onScanMeshPairingFromPhotoLibrary,
                        onUnpairMesh = onUnpairMesh,
                        onRefreshChannels = onRefreshChannels,
                        onOpenTelegramRelayChats = onOpenTelegramRelayChats,
                        onOpenConfiguredChannel = onOpenConfiguredChannel,
                        onOpenChannelChat = onOpenChannelChat,
                        onMarkChannelChatRead = onMarkChannelChatRead,
                        onConnectChannel = onConnectChannel,
                        onSetChannelEnabled = onSetChannelEnabled,
                        onDisconnectChannel = onDisconnectChannel,
                        onStartTelegramUserQrAuth = onStartTelegramUserQrAuth,
                        onCheckTelegramUserQrAuth = onCheckTelegramUserQrAuth,
                        onStartTelegramUserPhoneAuth = onStartTelegramUserPhoneAuth,
                        onSubmitTelegramUserCode = onSubmitTelegramUserCode,
                        onSubmitTelegramUserPassword = onSubmitTelegramUserPassword,
                        onDisconnectTelegramUser = onDisconnectTelegramUser,
                        onLogin = onLogin,
                        onRegister = onRegister,
                        onRefreshAccount = onRefreshAccount,
                        onLoadUsage = onLoadUsage,
                        onStartTrial = onStartTrial,
                        onOpenCheckout = onOpenCheckout,
                        onStartGoogleSignIn = onStartGoogleSignIn,
                        onRefreshAppUpdateStatus = onRefreshAppUpdateStatus,
                        onOpenAppUpdateStore = onOpenAppUpdateStore,
                        onSkipAppUpdate = onSkipAppUpdate,
                        onOpenManageSubscriptions = onOpenManageSubscriptions,
                        onRefreshBillingCatalog = onRefreshBillingCatalog,
                        onRestorePlayPurchases = onRestorePlayPurchases,
                        onPurchaseWithPlay = onPurchaseWithPlay,
                        onDeleteAccount = onDeleteAccount,
                        onLogout = onLogout,
                        onOpenChat = onOpenChat,
                        onClearMemory = onClearMemory,
                        onDeleteAllConversations = onDeleteAllConversations,
                        onUpdateSettings = onUpdateSettings,
                        onDeleteSkill = onDeleteSkill,
                        onAddSkill = onAddSkill,
                        onDeleteCustomTool = onDeleteCustomTool,
                        onClearSubagentHistory = onClearSubagentHistory,
                        onSelectLanguage = onSelectLanguage,
                        proactiveTools = proactiveTools,
                        // The tool card's switch shows whether it runs, so switching it starts or stops the tool.
                        onToggleProactiveTool = { name, on -> if (on) onStartProactiveTool(name) else onStopProactiveTool(name) },
                        onStartProactiveTool = onStartProactiveTool,
                        onStopProactiveTool = onStopProactiveTool,
                        speechRecognitionAvailable = SpeechRecognizer.isRecognitionAvailable(LocalContext.current),
                        onPublishSkill = onPublishSkill,
                        onPublishTool = onPublishTool,
                    )
                }
            }
        }
    }
}
