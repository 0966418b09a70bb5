/*
 * Builds the LLM service for a saved provider configuration. It picks an HTTP provider
 * implementation from the config's type and fills in default base URLs and stored API keys.
 * createActiveProvider finds the active config in a settings snapshot and hands it to create.
 * Every provider built here shares the factory's single call factory. The top-level helpers turn a
 * region or custom server setting into an https base URL with no trailing slash.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.llm.providers.AnthropicHttpProvider
import com.garlalin.agent.android.llm.providers.OllamaHttpProvider
import com.garlalin.agent.android.llm.providers.OpenAiHttpProvider
import com.garlalin.agent.android.llm.providers.SpectrionProxyProvider
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.core.config.LlmProviderType
import okhttp3.Call
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The default call factory is one OkHttp client with 30-second connect and write timeouts and a
 * 120-second read timeout; supplying another Call.Factory replaces it for every provider.
 */
class AndroidProviderFactory(
    private val settingsStore: AppSettingsStore,
    private val callFactory: Call.Factory = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    fun createActiveProvider(): LlmService? {
        val settings = settingsStore.snapshot()
        // Returns null when no config carries the active id, which includes an empty provider
        // list.
        val config = settings.providers.firstOrNull { it.id == settings.activeProviderId } ?: return null
        return create(config)
    }

    /**
     * Returns null for FOUNDATION, for OPEN_AI or ANTHROPIC with no stored key, and for
     * CUSTOM_OPEN_AI with no base URL.
     */
    fun create(config: ProviderConfig): LlmService? = when (config.type) {
        // Token and base URL are lambdas that read a fresh snapshot each time the provider invokes
        // them, so later login or region changes reach an already built provider.
        LlmProviderType.PROXY -> SpectrionProxyProvider(
            tokenProvider = { settingsStore.snapshot().authToken },
            baseUrlProvider = {
                val s = settingsStore.snapshot()
                resolveBaseUrl(s.selectedRegion, s.customServerUrl)
            },
            maxContextTokens = config.maxContextTokens,
            callFactory = callFactory,
        )

        LlmProviderType.OPEN_AI -> settingsStore.loadProviderKey(config.id)?.let { apiKey ->
            OpenAiHttpProvider(
                apiKey = apiKey,
                baseUrl = config.baseUrl ?: "https://api.openai.com",
                defaultModel = config.model,
                maxContextTokens = config.maxContextTokens,
                callFactory = callFactory,
            )
        }

        LlmProviderType.ANTHROPIC -> settingsStore.loadProviderKey(config.id)?.let { apiKey ->
            AnthropicHttpProvider(
                apiKey = apiKey,
                baseUrl = config.baseUrl ?: "https://api.anthropic.com",
                defaultModel = config.model,
                maxContextTokens = config.maxContextTokens,
                callFactory = callFactory,
            )
        }

        LlmProviderType.OLLAMA -> OllamaHttpProvider(
            baseUrl = config.baseUrl ?: "http://localhost:11434",
            defaultModel = config.model,
            maxContextTokens = config.maxContextTokens,
            callFactory = callFactory,
        )

        LlmProviderType.CUSTOM_OPEN_AI -> {
            val baseUrl = config.baseUrl ?: return null
            // A missing key becomes an empty string rather than aborting, so custom servers
            // without keys still get a provider.
            val apiKey = settingsStore.loadProviderKey(config.id) ?: ""
            when (config.apiFormat) {
                ApiFormat.OPEN_AI_CHAT -> OpenAiHttpProvider(
                    apiKey = apiKey,
                    baseUrl = baseUrl,
                    defaultModel = config.model,
                    maxContextTokens = config.maxContextTokens,
                    callFactory = callFactory,
                    id = config.id,
                    displayName = config.displayName,
                )
                ApiFormat.ANTHROPIC -> AnthropicHttpProvider(
                    apiKey = apiKey.ifBlank { "no-key" },
                    baseUrl = baseUrl,
                    defaultModel = config.model,
                    maxContextTokens = config.maxContextTokens,
                    callFactory = callFactory,
                    id = config.id,
                    displayName = config.displayName,
                )
            }
        }

        LlmProviderType.FOUNDATION -> null
    }
}

private fun normalizeBaseUrl(url: String): String {
    if (url.startsWith("http://") || url.startsWith("https://")) return url.trimEnd('/')
    return "https://${url.trimEnd('/')}"
}

fun resolveBaseUrl(selectedRegion: String, customServerUrl: String?): String {
    // A non-blank custom URL overrides the region; a blank one counts as absent.
    if (!customServerUrl.isNullOrBlank()) return normalizeBaseUrl(customServerUrl)
    // Only the exact region "ru" selects the ru host, and any other value, including empty, falls
    // back to the us host.
    val suffix = if (selectedRegion == "ru") "ru.llm-proxy.example" else "us.llm-proxy.example"
    return "https://$suffix"
}

fun resolveAuthBaseUrl(customServerUrl: String?): String {
    if (!customServerUrl.isNullOrBlank()) return normalizeBaseUrl(customServerUrl)
    // Unlike resolveBaseUrl, the region is ignored here, so without a custom URL authentication
    // always uses the us host.
    return "https://us.llm-proxy.example"
}
