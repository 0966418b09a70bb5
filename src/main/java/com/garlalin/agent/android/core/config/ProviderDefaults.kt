/*
 * Per-type starting values, read by providerDefaults and defaultProviderConfigs. The base URL is
 * optional.
 */
package com.garlalin.agent.android.core.config

data class ProviderDefaults(
    val displayName: String,
    val requiresApiKey: Boolean,
    val defaultModel: String,
    val defaultBaseUrl: String? = null
)
