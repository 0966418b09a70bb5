/*
 * Bundles a chunk stream with the candidate that produced it and the errors recorded for each
 * candidate attempted.
 */
package com.garlalin.agent.android.llm

import com.garlalin.agent.android.core.llm.LlmStreamChunk
import kotlinx.coroutines.flow.Flow

data class FallbackResult(
    val stream: Flow<LlmStreamChunk>,
    val usedCandidate: FallbackCandidate,
    val attemptErrors: List<Pair<FallbackCandidate, Throwable>>
)
