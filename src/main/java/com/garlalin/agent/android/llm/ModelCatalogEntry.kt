/*
 * Immutable record of one catalog model, holding what ModelCatalog's accessors return for it;
 * value equality compares every field, including the deprecation flag.
 */
package com.garlalin.agent.android.llm

import com.garlalin.agent.android.runtime.ThinkingLevel

data class ModelCatalogEntry(
    val id: String,
    val name: String,
    val provider: String,
    val contextWindow: Int,
    val supportsVision: Boolean,
    val supportsReasoning: Boolean,
    val supportsToolCalls: Boolean,
    val defaultThinkingLevel: ThinkingLevel,
    val isDeprecated: Boolean = false,
)
