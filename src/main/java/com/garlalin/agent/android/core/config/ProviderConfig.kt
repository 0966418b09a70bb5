/*
 * Describes language-model providers and builds their starting set. ProviderConfig holds one
 * provider's endpoint, model and capability flags. providerDefaults supplies a display name,
 * model, key requirement and optional base URL per type. defaultProviderConfigs reads those
 * defaults to fill its configs, then overrides capability fields per type.
 */
package com.garlalin.agent.android.core.config

/**
 * Fields left unset fall back to ApiFormat.OPEN_AI_CHAT, a 128000-token context, and tool calls
 * and streaming on with vision off. baseUrl may stay null.
 */
data class ProviderConfig(
    val id: String,
    val type: LlmProviderType,
    val displayName: String,
    val baseUrl: String? = null,
    val model: String,
    val isActive: Boolean = false,
    val maxContextTokens: Int = 128000,
    val supportsToolCalls: Boolean = true,
    val supportsStreaming: Boolean = true,
    val supportsVision: Boolean = false,
    val apiFormat: ApiFormat = ApiFormat.OPEN_AI_CHAT
)

/**
 * Holds an entry for all six LlmProviderType values, so the getValue lookups below cannot miss.
 * PROXY, CUSTOM_OPEN_AI and FOUNDATION set no base URL, so their defaultBaseUrl is null.
 */
val providerDefaults: Map<LlmProviderType, ProviderDefaults> = mapOf(
    LlmProviderType.PROXY to ProviderDefaults(
        displayName = "Agent Pro",
        requiresApiKey = false,
        defaultModel = "claude-sonnet-4-5-20250929",
    ),
    LlmProviderType.ANTHROPIC to ProviderDefaults(
        displayName = "Anthropic (Claude)",
        requiresApiKey = true,
        defaultModel = "claude-sonnet-4-5-20250929",
        defaultBaseUrl = "https://api.anthropic.com",
    ),
    LlmProviderType.OPEN_AI to ProviderDefaults(
        displayName = "OpenAI",
        requiresApiKey = true,
        defaultModel = "gpt-4o",
        defaultBaseUrl = "https://api.openai.com",
    ),
    LlmProviderType.OLLAMA to ProviderDefaults(
        displayName = "Ollama",
        requiresApiKey = false,
        defaultModel = "llama3.1",
        defaultBaseUrl = "http://localhost:11434",
    ),
    LlmProviderType.CUSTOM_OPEN_AI to ProviderDefaults(
        displayName = "Custom (OpenAI-compatible)",
        requiresApiKey = true,
        defaultModel = "",
    ),
    LlmProviderType.FOUNDATION to ProviderDefaults(
        displayName = "Apple On-Device",
        requiresApiKey = false,
        defaultModel = "default",
    ),
)

/**
 * Builds a new list on each call. Only the PROXY entry starts active, and FOUNDATION gets no
 * config even though it has defaults. Base URL and model are copied from providerDefaults, so the
 * custom entry's baseUrl is null because its defaults never set defaultBaseUrl. The ANTHROPIC
 * entry is the only one that raises maxContextTokens to 200000 and switches apiFormat to
 * ApiFormat.ANTHROPIC.
 */
fun defaultProviderConfigs(): List<ProviderConfig> = listOf(
    ProviderConfig(
        id = "proxy-default",
        type = LlmProviderType.PROXY,
        displayName = providerDefaults.getValue(LlmProviderType.PROXY).displayName,
        model = providerDefaults.getValue(LlmProviderType.PROXY).defaultModel,
        isActive = true,
        supportsVision = true,
    ),
    ProviderConfig(
        id = "openai-default",
        type = LlmProviderType.OPEN_AI,
        displayName = providerDefaults.getValue(LlmProviderType.OPEN_AI).displayName,
        baseUrl = providerDefaults.getValue(LlmProviderType.OPEN_AI).defaultBaseUrl,
        model = providerDefaults.getValue(LlmProviderType.OPEN_AI).defaultModel,
        supportsVision = true,
    ),
    ProviderConfig(
        id = "anthropic-default",
        type = LlmProviderType.ANTHROPIC,
        displayName = providerDefaults.getValue(LlmProviderType.ANTHROPIC).displayName,
        baseUrl = providerDefaults.getValue(LlmProviderType.ANTHROPIC).defaultBaseUrl,
        model = providerDefaults.getValue(LlmProviderType.ANTHROPIC).defaultModel,
        maxContextTokens = 200000,
        supportsVision = true,
        apiFormat = ApiFormat.ANTHROPIC,
    ),
    ProviderConfig(
        id = "ollama-default",
        type = LlmProviderType.OLLAMA,
        displayName = providerDefaults.getValue(LlmProviderType.OLLAMA).displayName,
        baseUrl = providerDefaults.getValue(LlmProviderType.OLLAMA).defaultBaseUrl,
        model = providerDefaults.getValue(LlmProviderType.OLLAMA).defaultModel,
        maxContextTokens = 128000,
        supportsVision = false,
    ),
    ProviderConfig(
        id = "custom-openai-default",
        type = LlmProviderType.CUSTOM_OPEN_AI,
        displayName = providerDefaults.getValue(LlmProviderType.CUSTOM_OPEN_AI).displayName,
        baseUrl = providerDefaults.getValue(LlmProviderType.CUSTOM_OPEN_AI).defaultBaseUrl,
        model = providerDefaults.getValue(LlmProviderType.CUSTOM_OPEN_AI).defaultModel,
        supportsVision = false,
        apiFormat = ApiFormat.OPEN_AI_CHAT,
    ),
)
