package com.garlalin.agent.android.runtime

/**
 * Configuration for the directive parser.
 */
data class DirectiveParserConfig(
    val prefix: String = "/",
    val enabledDirectives: Set<String> = setOf(
        "model", "think", "elevated", "verbose", "reset", "status", "compact", "help", "skill", "agent"
    ),
    val modelAliases: Map<String, String> = mapOf(
        "opus" to "claude-opus-4-6",
        "sonnet" to "claude-sonnet-4-5-20250929",
        "haiku" to "claude-haiku-4-5-20251001",
        "gpt4o" to "gpt-4o",
        "gpt4mini" to "gpt-4o-mini"
    )
)
