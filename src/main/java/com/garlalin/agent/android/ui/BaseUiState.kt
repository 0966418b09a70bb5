package com.garlalin.agent.android.ui

import com.garlalin.agent.android.billing.BillingUiState
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.state.AppSettingsSnapshot

/**
 * Merges chrome, settings, conversations, account and billing state into one root UI state.
 */
internal fun combineBaseUiState(
    chrome: AppChromeState,
    settings: AppSettingsSnapshot,
    conversations: List<Conversation>,
    account: AccountSurfaceState,
    billing: BillingUiState,
): AppRootUiState = AppRootUiState(
    hasCompletedOnboarding = settings.hasCompletedOnboarding,
    hasAcceptedAiConsent = settings.hasAcceptedAiConsent,
    destination = chrome.destination,
    conversations = conversations,
    // Falls back to the first conversation when the selected one is no longer listed.
    activeConversationId = chrome.activeConversationId?.takeIf { current ->
        conversations.any { it.id == current }
    } ?: conversations.firstOrNull()?.id,
    settings = settings,
    isAuthLoading = account.isBusy,
    authErrorMessage = account.errorMessage,
    pendingExternalUrl = account.pendingExternalUrl,
    billingUiState = billing,
)
