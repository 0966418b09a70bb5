/*
 * Declares suspending calls that install one marketplace item by id from a given backend using an
 * auth token, each returning a Result holding the installed definition or the failure.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.AndroidSkillDefinition
import com.garlalin.agent.android.state.ScriptedToolDefinition

/**
 * Backend-backed marketplace installer.
 */
interface MarketplaceInstallService {
    suspend fun installMcp(baseUrl: String, authToken: String, itemId: String): Result<MarketplaceMcpInstall>

    suspend fun installTool(baseUrl: String, authToken: String, itemId: String): Result<ScriptedToolDefinition>

    suspend fun installSkill(baseUrl: String, authToken: String, itemId: String): Result<AndroidSkillDefinition>
}
