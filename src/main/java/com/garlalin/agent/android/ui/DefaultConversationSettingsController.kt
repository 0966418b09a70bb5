/*
 * Builds the settings snapshot from the model catalog for the given provider, plus the installed
 * skills and MCP servers.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.config.ProviderConfig
import com.garlalin.agent.android.runtime.AppEnvironment

object DefaultConversationSettingsController : ConversationSettingsController {
    /**
     * If listing skills or servers throws, that list is empty instead; the model lookup has no
     * such guard.
     */
    override fun snapshot(activeProvider: ProviderConfig?): ConversationSettingsSnapshot =
        ConversationSettingsSnapshot(
            availableModels = AndroidModelCatalog.activeModels(activeProvider),
            availableSkills = runCatching { AppEnvironment.listInstalledSkills() }.getOrDefault(emptyList()),
            availableMcpServers = runCatching { AppEnvironment.listInstalledMcpServers() }.getOrDefault(emptyList()),
        )
}
