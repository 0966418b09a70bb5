package com.garlalin.agent.android.core.config

/**
 * Upstream API wire format, identified by its wire name.
 */
enum class ApiFormat(val wireName: String) {
    OPEN_AI_CHAT("openAIChat"),
    ANTHROPIC("anthropic");

    companion object {
        fun fromWireName(value: String): ApiFormat? =
            entries.firstOrNull { it.wireName == value }
    }

}
