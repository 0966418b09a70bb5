/*
 * Pairs each provider type with its wire string for two-way lookup.
 */
package com.garlalin.agent.android.core.config

enum class LlmProviderType(val wireName: String) {
    PROXY("proxy"),
    ANTHROPIC("anthropic"),
    OPEN_AI("openAI"),
    OLLAMA("ollama"),
    CUSTOM_OPEN_AI("customOpenAI"),
    FOUNDATION("foundation");

    companion object {
        /**
         * Exact, case-sensitive match; unknown strings give null.
         */
        fun fromWireName(value: String): LlmProviderType? {
            return entries.firstOrNull { it.wireName == value }
        }
    }
}
