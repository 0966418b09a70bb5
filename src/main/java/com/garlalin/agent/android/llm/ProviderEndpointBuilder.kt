package com.garlalin.agent.android.llm

/**
 * Builds correct API endpoints for each LLM provider format.
 *
 * Handles the fact that different providers expect different URL patterns:
 * - Anthropic: {baseUrl}/v1/messages
 * - OpenAI/Groq/DeepSeek/etc: {baseUrl}/v1/chat/completions
 * - Ollama: {baseUrl}/api/chat
 * - Models list: {baseUrl}/v1/models
 */
object ProviderEndpointBuilder {

    /**
     * Build the main chat/messages endpoint URL for a given provider format.
     */
    fun chatCompletionsUrl(baseUrl: String, providerType: String): String {
        val base = baseUrl.trimEnd('/')
        return when (providerType.lowercase()) {
            "anthropic" -> "$base/v1/messages"
            "ollama" -> "$base/api/chat"
            "spectrion",
            "proxy" -> "$base/v1/chat/completions"
            else -> "$base/v1/chat/completions" // Default to OpenAI format
        }
    }

    /**
     * Build the models list endpoint URL.
     */
    fun modelsUrl(baseUrl: String, providerType: String): String {
        val base = baseUrl.trimEnd('/')
        return when (providerType.lowercase()) {
            "anthropic" -> "$base/v1/models"
            "ollama" -> "$base/api/tags"
            else -> "$base/v1/models"
        }
    }

    /**
     * Build the embeddings endpoint URL.
     */
    fun embeddingsUrl(baseUrl: String): String {
        val base = baseUrl.trimEnd('/')
        return "$base/v1/embeddings"
    }

    /**
     * Normalize a user-typed base URL:
     * - Ensure https:// prefix
     * - Don't modify the path (the provider client adds its own path segments)
     */
    fun normalizeBaseUrl(input: String): String {
        var url = input.trim()

        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://$url"
        }

        url = url.trimEnd('/')
        return url
    }

    /**
     * Validate that a URL is well-formed.
     */
    fun isValidUrl(url: String): Boolean {
        return try {
            val parsed = java.net.URL(url)
            parsed.protocol in listOf("http", "https") && parsed.host.isNotBlank()
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Detect which provider type a base URL likely points to.
     */
    fun detectProviderType(baseUrl: String): String {
        val lower = baseUrl.lowercase()
        return when {
            "anthropic" in lower -> "anthropic"
            "openai" in lower -> "openai"
            "ollama" in lower || ":11434" in lower -> "ollama"
            "spectrion" in lower -> "proxy"
            else -> "openai_compatible"
        }
    }

    /**
     * Get the correct Authorization header format for a provider.
     */
    fun authHeader(providerType: String, apiKey: String): Pair<String, String> {
        return when (providerType.lowercase()) {
            "anthropic" -> "x-api-key" to apiKey
            else -> "Authorization" to "Bearer $apiKey"
        }
    }
}
