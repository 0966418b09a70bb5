package com.garlalin.agent.android.ui

/**
 * Defaults start on the chat destination, before onboarding and AI consent, with no active
 * conversation.
 */
internal data class AppChromeState(
    val hasCompletedOnboarding: Boolean = false,
    val hasAcceptedAiConsent: Boolean = false,
    val destination: RootDestination = RootDestination.CHAT,
    val activeConversationId: String? = null,
)
