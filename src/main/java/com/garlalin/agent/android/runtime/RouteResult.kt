/*
 * Bundles one routing outcome: agent ID, confidence, match type and a reason.
 */
package com.garlalin.agent.android.runtime

data class RouteResult(
    val agentId: String,
    val confidence: Double,
    val matchedBy: MatchType,
    val reason: String,
)
