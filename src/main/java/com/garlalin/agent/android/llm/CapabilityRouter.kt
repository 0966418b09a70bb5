package com.garlalin.agent.android.llm

/**
 * Capability-based routing for vision, TTS, STT.
 *
 * Routes media capabilities to custom providers when configured,
 * falling back to the main server agent otherwise.
 */
object CapabilityRouter {

    enum class Capability { VISION, TTS, STT, IMAGE_GEN, IMAGE_EDIT, VIDEO }

    data class CapabilityProviderConfig(
        val capability: Capability,
        val isEnabled: Boolean = false,
        val baseURL: String = "",
        val model: String = ""
    )

    data class ResolvedProvider(
        val baseURL: String,
        val model: String,
        val apiKey: String?,
        val isCustom: Boolean
    )

    /** Resolve which provider to use for a given capability. */
    fun resolve(
        config: CapabilityProviderConfig?,
        authToken: String?,
        apiKey: String? = null,
        serverBaseURL: String
    ): ResolvedProvider? {
        // 1. Custom provider configured and enabled
        if (config != null && config.isEnabled &&
            config.baseURL.isNotBlank() && config.model.isNotBlank() &&
            config.baseURL.startsWith("https://")) {
            // apiKey is passed through unchanged and may be null.
            return ResolvedProvider(config.baseURL, config.model, apiKey, isCustom = true)
        }

        // 2. Fall back to main server agent
        if (!authToken.isNullOrBlank()) {
            // The server fallback carries an empty model and sends the auth token in the apiKey
            // slot, so callers should check isCustom before reading either.
            return ResolvedProvider(serverBaseURL, "", authToken, isCustom = false)
        }

        /**
         * Null means there is no usable custom provider and no auth token.
         */
        return null
    }

    /** Check if a custom provider is configured for a capability. */
    fun hasCustomProvider(config: CapabilityProviderConfig?): Boolean {
        return config != null && config.isEnabled &&
               config.baseURL.isNotBlank() && config.model.isNotBlank()
    }
}
