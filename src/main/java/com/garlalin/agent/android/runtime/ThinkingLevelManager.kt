/*
 * Resolves which ThinkingLevel applies to a conversation and turns it into provider request
 * parameters. Per-conversation overrides live in an in-memory map. setLevel, clearLevel and
 * clearAllOverrides edit that map, and effectiveLevel reads it, falling back to an agent default
 * and then globalDefault. thinkingParameters picks a provider, either given or guessed from the
 * model id, and routes to the Anthropic or OpenAI builder.
 */
package com.garlalin.agent.android.runtime

class ThinkingLevelManager {
    /**
     * Plain mutable map with no locking; entries stay until cleared.
     */
    private val conversationLevels = mutableMapOf<String, ThinkingLevel>()
    var globalDefault: ThinkingLevel = ThinkingLevel.LOW

    fun effectiveLevel(conversationId: String?, agentDefault: ThinkingLevel? = null): ThinkingLevel {
        // An override for a non-null id wins outright; otherwise the defaults apply, e.g. no
        // override and agentDefault HIGH gives HIGH even when globalDefault is LOW.
        conversationId?.let { conversationLevels[it]?.let { return it } }
        return agentDefault ?: globalDefault
    }

    fun setLevel(level: ThinkingLevel, conversationId: String) {
        conversationLevels[conversationId] = level
    }

    fun clearLevel(conversationId: String) {
        conversationLevels.remove(conversationId)
    }

    fun clearAllOverrides() {
        conversationLevels.clear()
    }

    // ── Claude thinking params ──

    fun anthropicThinkingParams(level: ThinkingLevel): Map<String, Any>? {
        return when (level) {
            ThinkingLevel.OFF -> null
            ThinkingLevel.LOW -> mapOf("type" to "enabled", "budget_tokens" to 1024)
            ThinkingLevel.MEDIUM -> mapOf("type" to "enabled", "budget_tokens" to 4096)
            ThinkingLevel.HIGH -> mapOf("type" to "enabled", "budget_tokens" to 10240)
            ThinkingLevel.XHIGH -> mapOf("type" to "enabled", "budget_tokens" to 32768)
        }
    }

    // ── OpenAI reasoning params ──

    fun openAIReasoningParams(level: ThinkingLevel): Map<String, Any>? {
        return when (level) {
            ThinkingLevel.OFF -> null
            ThinkingLevel.LOW -> mapOf("reasoning_effort" to "low")
            ThinkingLevel.MEDIUM -> mapOf("reasoning_effort" to "medium")
            // XHIGH has no higher effort value here, so it shares "high" with HIGH.
            ThinkingLevel.HIGH, ThinkingLevel.XHIGH -> mapOf("reasoning_effort" to "high")
        }
    }

    // ── Model-specific ──

    fun modelSupportsThinking(modelId: String): Boolean {
        val lower = modelId.lowercase()
        return lower.contains("claude") ||
                lower.contains("o1") ||
                lower.contains("o3") ||
                lower.contains("reasoning")
    }

    fun thinkingParameters(modelId: String, level: ThinkingLevel, provider: String? = null): Map<String, Any>? {
        // An explicit provider is only lowercased; otherwise the model id is sniffed, with
        // "claude" checked first so an id matching both families routes to Anthropic.
        val detectedProvider = provider?.lowercase() ?: run {
            val lower = modelId.lowercase()
            when {
                lower.contains("claude") -> "anthropic"
                lower.contains("gpt") || lower.contains("o1") || lower.contains("o3") -> "openai"
                else -> null
            }
        }
        // Both provider and family names are accepted; an unknown or undetected provider yields
        // null, as does OFF from either builder.
        return when (detectedProvider) {
            "anthropic", "claude" -> anthropicThinkingParams(level)
            "openai", "gpt" -> openAIReasoningParams(level)
            else -> null
        }
    }

    // ── Token budget ──

    fun tokenBudget(level: ThinkingLevel): Int {
        // Same numbers as budget_tokens in anthropicThinkingParams, with OFF as 0.
        return when (level) {
            ThinkingLevel.OFF -> 0
            ThinkingLevel.LOW -> 1024
            ThinkingLevel.MEDIUM -> 4096
            ThinkingLevel.HIGH -> 10240
            ThinkingLevel.XHIGH -> 32768
        }
    }

    // ── Suggest level based on task ──

    fun suggestLevel(taskDescription: String): ThinkingLevel {
        val lower = taskDescription.lowercase()
        val complexSignals = listOf("analyze", "complex", "deep", "research", "investigate", "prove", "algorithm", "optimize", "design", "architecture")
        // Complex keywords are checked before moderate ones, so "explain this algorithm" returns
        // HIGH; matching is by substring, so "planning" hits "plan".
        if (complexSignals.any { lower.contains(it) }) return ThinkingLevel.HIGH
        val moderateSignals = listOf("explain", "compare", "evaluate", "plan", "strategy", "solution", "debug", "review")
        if (moderateSignals.any { lower.contains(it) }) return ThinkingLevel.MEDIUM
        return ThinkingLevel.LOW
    }

    fun statusDescription(conversationId: String?): String {
        // No agent default is passed, so the label reflects only an override or globalDefault,
        // e.g. an override of MEDIUM gives "Medium (conversation override)".
        val level = effectiveLevel(conversationId)
        val source = when {
            conversationId != null && conversationLevels.containsKey(conversationId) -> "conversation override"
            else -> "default"
        }
        return "${level.displayName} ($source)"
    }
}
