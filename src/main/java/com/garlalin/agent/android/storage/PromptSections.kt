/*
 * Groups optional prompt text sections; every field defaults to null, so kotlinx.serialization
 * decoding accepts input that omits any of them.
 */
package com.garlalin.agent.android.storage

import kotlinx.serialization.Serializable

@Serializable
data class PromptSections(
    val systemPromptBase: String? = null,
    val toolCallStyle: String? = null,
    val agentCoder: String? = null,
    val agentResearcher: String? = null,
    val agentWriter: String? = null,
    val agentToolBuilder: String? = null,
)
