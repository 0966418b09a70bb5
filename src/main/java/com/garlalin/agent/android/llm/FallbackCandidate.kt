/*
 * Identifies one provider-and-model pair to try as a fallback target.
 */
package com.garlalin.agent.android.llm

data class FallbackCandidate(
    val providerId: String,
    val model: String
)
