package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.runtime.AppEnvironment

object DefaultConversationSettingsController : ConversationSettingsController {
    override fun snapshot(activeProvider: ProviderConfig?): ConversationSettingsSnapshot =
        ConversationSettingsSnapshot(
            models = AndroidModelCatalog.activeModels(activeProvider),
            skills = runCatching { AppEnvironment.listInstalledSkills() }.getOrDefault(emptyList()),
            mcpServers = runCatching { AppEnvironment.listInstalledMcpServers() }.getOrDefault(emptyList()),
        )
}
