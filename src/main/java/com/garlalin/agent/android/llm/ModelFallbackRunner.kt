package com.garlalin.agent.android.llm

import com.garlalin.agent.android.core.llm.LlmMessage
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.tool.ToolDefinition

/**
 * ════════════════════════════════════════════════════════════════
 *  MODEL FALLBACK RUNNER
 *
 *  Iterates model candidates in fallback order:
 *  1. Try each provider in order
 *  2. On error, classify it and put the provider in cooldown
 *     depending on the error type, then advance to the next one
 *  3. Skips providers that are still in cooldown
 *  4. Returns the first stream that could be opened
 * ════════════════════════════════════════════════════════════════
 */
class ModelFallbackRunner(
    private val serviceFactory: (provider: String, model: String) -> LlmService?,
    private val cooldownTracker: CooldownTracker = InMemoryCooldownTracker(),
) {
    /**
     * Run the fallback loop. Returns the first successful stream, or throws
     * if all candidates fail.
     */
    suspend fun run(
        candidates: List<FallbackCandidate>,
        messages: List<LlmMessage>,
        tools: List<ToolDefinition>,
        systemPrompt: String?,
    ): FallbackResult {
        require(candidates.isNotEmpty()) { "No fallback candidates provided" }

        val attemptErrors = mutableListOf<Pair<FallbackCandidate, Throwable>>()

        for (candidate in candidates) {
            if (cooldownTracker.isInCooldown(candidate.providerId)) {
                attemptErrors.add(candidate to RuntimeException("Provider ${candidate.providerId} is in cooldown"))
                continue
            }

            try {
                val service = serviceFactory(candidate.providerId, candidate.model)
                    ?: throw RuntimeException("Failed to create service for provider: ${candidate.providerId}")

                val stream = service.sendMessage(
                    messages = messages,
                    tools = tools,
                    systemPrompt = systemPrompt ?: "",
                    model = candidate.model,
                )

                return FallbackResult(
                    stream = stream,
                    usedCandidate = candidate,
                    attemptErrors = attemptErrors,
                )
            } catch (e: Throwable) {
                val reason = ErrorClassifier.classify(e)
                attemptErrors.add(candidate to e)

                // Apply cooldown based on error type
                val cooldownMs = when (reason) {
                    ErrorClassifier.FailoverReason.RATE_LIMITED -> 60_000L
                    ErrorClassifier.FailoverReason.AUTH_FAILURE -> 300_000L
                    ErrorClassifier.FailoverReason.SERVER_ERROR,
                    ErrorClassifier.FailoverReason.OVERLOADED,
                    ErrorClassifier.FailoverReason.CLOUDFLARE_BLOCK -> 30_000L
                    else -> 0L
                }
                if (cooldownMs > 0) {
                    cooldownTracker.setCooldown(candidate.providerId, cooldownMs)
                }
            }
        }

        throw RuntimeException(
            "All ${candidates.size} provider candidates failed. Last error: ${attemptErrors.lastOrNull()?.second?.message}"
        )
    }
}
