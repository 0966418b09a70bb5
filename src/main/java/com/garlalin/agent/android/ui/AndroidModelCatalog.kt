package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.llm.ModelCatalog

/**
 * The per-chat model picker's choices: the built-in catalog's active models of the active
 * provider's type, none when no provider is active.
 */
internal object AndroidModelCatalog {
    fun activeModels(provider: ProviderConfig?): List<ConversationModelOption> {
        // No active provider yields no choices at all, rather than the models of every provider.
        provider ?: return emptyList()
        // The catalog is looked up by the provider type's wire name, and each entry is copied
        // field for field into the picker's own option type.
        return ModelCatalog.activeModels(provider.type.wireName).map { entry ->
            ConversationModelOption(
                id = entry.id,
                name = entry.name,
                provider = entry.provider,
                contextWindow = entry.contextWindow,
                supportsVision = entry.supportsVision,
                supportsReasoning = entry.supportsReasoning,
                supportsToolCalls = entry.supportsToolCalls,
            )
        }
    }
}
