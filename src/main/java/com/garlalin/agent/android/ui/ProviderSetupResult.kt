/*
 * Carries a provider choice with its key, base URL, model and API format.
 */
package com.garlalin.agent.android.ui

data class ProviderSetupResult(
    val providerType: LLMProviderType,
    val apiKey: String,
    val baseURL: String,
    val model: String,
    val apiFormat: APIFormat,
)
