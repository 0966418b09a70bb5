/*
 * Fixed set of model provider choices, each holding a stable id, a display label, whether a key is
 * needed, an optional default base URL and a default model name.
 */
package com.garlalin.agent.android.ui

/**
 * supportsBaseURL is false unless an entry passes true, as OLLAMA and CUSTOM do; a null
 * defaultBaseURL means no preset address.
 */
enum class LLMProviderType(
    val id: String,
    val displayName: String,
    val requiresAPIKey: Boolean,
    val defaultBaseURL: String?,
    val defaultModel: String,
    val supportsBaseURL: Boolean = false
) {
    /**
     * Needs no API key and sets no default base URL.
     */
    PROXY(
        id = "spectrion_proxy",
        displayName = "Spectrion Pro",
        requiresAPIKey = false,
        defaultBaseURL = null,
        defaultModel = "claude-sonnet-4-20250514"
    ),
    ANTHROPIC(
        id = "anthropic",
        displayName = "Anthropic (Claude)",
        requiresAPIKey = true,
        defaultBaseURL = null,
        defaultModel = "claude-sonnet-4-20250514"
    ),
    OPENAI(
        id = "openai",
        displayName = "OpenAI",
        requiresAPIKey = true,
        defaultBaseURL = null,
        defaultModel = "gpt-4o"
    ),
    /**
     * Only entry that needs no key yet presets a base URL.
     */
    OLLAMA(
        id = "ollama",
        displayName = "Ollama",
        requiresAPIKey = false,
        defaultBaseURL = "http://localhost:11434",
        defaultModel = "llama3.1",
        supportsBaseURL = true
    ),
    /**
     * Needs a key, and its default base URL is just a scheme prefix, so a host must be added.
     */
    CUSTOM(
        id = "custom",
        displayName = "Custom Endpoint",
        requiresAPIKey = true,
        defaultBaseURL = "https://",
        defaultModel = "gpt-4o",
        supportsBaseURL = true
    )
}
