/*
 * Gathers the state the app's root UI reads into one immutable value, covering onboarding and
 * consent flags, navigation, conversations, settings, store, mesh, channels, account, billing and
 * update state.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.billing.BillingUiState
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.state.AppSettingsSnapshot
import com.garlalin.agent.android.update.AppUpdateUiState

/**
 * A no-argument instance starts before onboarding and AI consent, on the chat destination, with no
 * conversations and a null active conversation id; copy changes only the named fields.
 */
data class AppRootUiState(
    val hasCompletedOnboarding: Boolean = false,
    val hasAcceptedAiConsent: Boolean = false,
    val destination: RootDestination = RootDestination.CHAT,
    val conversations: List<Conversation> = emptyList(),
    val activeConversationId: String? = null,
    val settings: AppSettingsSnapshot = AppSettingsSnapshot(),
    val dashboard: SettingsDashboardSnapshot = SettingsDashboardSnapshot(),
    val store: StoreSurfaceState = StoreSurfaceState(),
    val mesh: MeshSurfaceState = MeshSurfaceState(),
    val channels: ChannelSurfaceState = ChannelSurfaceState(),
    val isAccountBusy: Boolean = false,
    val accountErrorMessage: String? = null,
    val pendingExternalUrl: String? = null,
    val billing: BillingUiState = BillingUiState(),
    val appUpdate: AppUpdateUiState = AppUpdateUiState(),
    val conversationSettings: ConversationSettingsSnapshot = ConversationSettingsSnapshot()
)
