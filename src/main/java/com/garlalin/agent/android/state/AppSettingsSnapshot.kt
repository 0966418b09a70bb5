/*
 * Holds the app's user settings as one immutable value, from onboarding and consent flags to
 * providers, keys, account, subscription, relay, wake word, region, server URL, folders and agent
 * options. Every field has a default, so a no-argument construction gives first-run state with
 * onboarding and consent both false.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.core.config.defaultProviderConfigs

/**
 * When activeProviderId is not passed, it comes from the providers given in the same call: the id
 * of the first entry whose isActive is true, or null if none is or the list is empty. Passing only
 * a custom providers list therefore also sets this default from that list.
 */
data class AppSettingsSnapshot(
    val hasCompletedOnboarding: Boolean = false,
    val hasAcceptedAiConsent: Boolean = false,
    val providers: List<ProviderConfig> = defaultProviderConfigs(),
    val activeProviderId: String? = providers.firstOrNull { it.isActive }?.id,
    val authToken: String? = null,
    val accountProfile: AccountProfile? = null,
    val subscription: SubscriptionSnapshot = SubscriptionSnapshot(),
    val serverPlanTier: String? = null,
    val usage: SubscriptionUsageSnapshot? = null,
    val providerKeys: Map<String, String> = emptyMap(),
    val capabilityProviders: List<CapabilityProviderSettings> = emptyList(),
    val capabilityKeys: Map<String, String> = emptyMap(),
    val telegramRelaySettings: TelegramRelaySettings = TelegramRelaySettings(),
    val wakeWordConfig: WakeWordConfig = WakeWordConfig(),
    /** Region the user picked in Settings. */
    val selectedRegion: String = defaultRegion(),
    /** User override URL, null when none is set. */
    val customServerUrl: String? = null,
    /** Names of folders the user has created. */
    val chatFolders: List<String> = emptyList(),
    val agentConfig: AgentConfig = AgentConfig(),
)
