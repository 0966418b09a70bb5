/*
 * Holds a fixed, in-memory list of model entries and a map of short aliases, both filled once when
 * the object is first used. Every per-model query first passes its input through resolveAlias.
 * Then entry finds the first entry whose id matches exactly, and each accessor falls back to a
 * fixed default when nothing matches. Provider queries filter the same list in insertion order.
 */
package com.garlalin.agent.android.llm

import com.garlalin.agent.android.runtime.ThinkingLevel

/**
 * Built-in model catalog with alias resolution.
 */
object ModelCatalog {

    /**
     * Filled only by loadBuiltinCatalog. Its order is the order models and activeModels return,
     * and entry takes the first id match.
     */
    private val entries = mutableListOf<ModelCatalogEntry>()
    /**
     * Keys must be lowercase because resolveAlias lowercases its input before lookup. Values are
     * canonical ids that entry compares exactly against stored ids.
     */
    private val aliasMap = mutableMapOf<String, String>()

    init {
        // Runs once, on first access to the object. Loading appends rather than replaces, so a
        // second call would duplicate every entry.
        loadBuiltinCatalog()
    }

    /** Resolve a model alias to its canonical ID */
    fun resolveAlias(input: String): String {
        // Only the lookup key is lowercased: "Opus" resolves to "claude-opus-4-6", but an unknown
        // "GPT-4-Turbo" comes back with its case unchanged.
        val lower = input.lowercase()
        return aliasMap[lower] ?: input
    }

    /** Get model entry by ID (after alias resolution) */
    fun entry(modelId: String): ModelCatalogEntry? {
        val resolved = resolveAlias(modelId)
        // Matching is case-sensitive, so an unaliased id must equal the stored id: "gpt-4-turbo"
        // finds its entry, while "GPT-4-Turbo" returns null.
        return entries.find { it.id == resolved }
    }

    /** Get context window for a model */
    fun contextWindow(modelId: String): Int {
        // For example, "opus" gives 200_000, while an id missing from the catalog gives 128_000.
        return entry(modelId)?.contextWindow ?: 128_000 // Default fallback
    }

    /** Check if model supports vision */
    fun supportsVision(modelId: String): Boolean {
        return entry(modelId)?.supportsVision ?: false
    }

    /** Check if model supports tool calls */
    fun supportsToolCalls(modelId: String): Boolean {
        // Unknown models are assumed to accept tool calls, unlike vision, which defaults to false.
        return entry(modelId)?.supportsToolCalls ?: true
    }

    /** Get default thinking level for a model */
    fun defaultThinkingLevel(modelId: String): com.garlalin.agent.android.runtime.ThinkingLevel {
        return entry(modelId)?.defaultThinkingLevel ?: com.garlalin.agent.android.runtime.ThinkingLevel.LOW
    }

    /** Get models for a specific provider */
    fun models(provider: String): List<ModelCatalogEntry> {
        // Provider names match ignoring case, so "Ollama" and "ollama" both return the same eight
        // entries.
        return entries.filter { it.provider.equals(provider, ignoreCase = true) }
    }

    /** Get active (non-deprecated) models for a provider */
    fun activeModels(provider: String): List<ModelCatalogEntry> {
        // For "anthropic" this drops claude-3-5-sonnet-20241022, the one entry there flagged
        // deprecated.
        return models(provider).filter { !it.isDeprecated }
    }

    /** Get all entries */
    fun allEntries(): List<ModelCatalogEntry> = entries.toList()

    /**
     * Constructor arguments are positional: id, name, provider, context window, then vision,
     * reasoning and tool-call support, then default thinking level. isDeprecated defaults to
     * false.
     */
    private fun loadBuiltinCatalog() {
        // Anthropic models
        entries.addAll(listOf(
            ModelCatalogEntry("claude-opus-4-6", "Claude Opus 4.6", "anthropic",
                200_000, true, true, true, ThinkingLevel.HIGH),
            ModelCatalogEntry("claude-sonnet-4-5-20250929", "Claude Sonnet 4.5", "anthropic",
                200_000, true, true, true, ThinkingLevel.MEDIUM),
            ModelCatalogEntry("claude-sonnet-4-5", "Claude Sonnet 4.5", "anthropic",
                200_000, true, true, true, ThinkingLevel.MEDIUM),
            ModelCatalogEntry("", "", "anthropic",
                200_000, true, false, true, ThinkingLevel.LOW),
            ModelCatalogEntry("", "", "anthropic",
                200_000, true, false, true, ThinkingLevel.LOW),
            ModelCatalogEntry("claude-3-5-sonnet-20241022", "Claude 3.5 Sonnet", "anthropic",
                200_000, true, false, true, ThinkingLevel.LOW, isDeprecated = true),
        ))

        // OpenAI models
        entries.addAll(listOf(
            ModelCatalogEntry("", "", "openai",
                128_000, true, false, true, ThinkingLevel.LOW),
            ModelCatalogEntry("", "", "openai",
                128_000, true, false, true, ThinkingLevel.LOW),
            ModelCatalogEntry("", "", "openai",
                200_000, false, true, false, ThinkingLevel.XHIGH),
            ModelCatalogEntry("o3-mini", "o3-mini", "openai",
                200_000, false, true, false, ThinkingLevel.HIGH),
            ModelCatalogEntry("gpt-4-turbo", "GPT-4 Turbo", "openai",
                128_000, true, false, true, ThinkingLevel.LOW, isDeprecated = true),
        ))

        // Ollama models (common local models)
        entries.addAll(listOf(
            ModelCatalogEntry("llama3.1", "Llama 3.1", "ollama",
                128_000, false, false, true, ThinkingLevel.OFF),
            ModelCatalogEntry("llama3", "Llama 3", "ollama",
                8_000, false, false, true, ThinkingLevel.OFF),
            ModelCatalogEntry("mistral", "Mistral", "ollama",
                32_000, false, false, true, ThinkingLevel.OFF),
            ModelCatalogEntry("mixtral", "Mixtral", "ollama",
                32_000, false, false, true, ThinkingLevel.OFF),
            ModelCatalogEntry("llava", "", "ollama",
                4_096, true, false, false, ThinkingLevel.OFF),
            ModelCatalogEntry("codellama", "Code Llama", "ollama",
                16_000, false, false, false, ThinkingLevel.OFF),
            ModelCatalogEntry("gemma2", "Gemma 2", "ollama",
                8_000, false, false, true, ThinkingLevel.OFF),
            ModelCatalogEntry("qwen2.5", "Qwen 2.5", "ollama",
                32_000, false, false, true, ThinkingLevel.OFF),
        ))

        // Aliases
        aliasMap.putAll(mapOf(
            "opus" to "claude-opus-4-6",
            "sonnet" to "claude-sonnet-4-5-20250929",
            "" to "",
            "" to "",
            "" to "",
        ))
    }
}
