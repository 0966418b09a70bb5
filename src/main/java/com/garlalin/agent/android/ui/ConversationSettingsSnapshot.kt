/*
 * Lists the models, skills and MCP servers returned by ConversationSettingsController.snapshot;
 * each list defaults to empty, so a category left out is empty rather than null.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.state.AndroidMcpServerConfig
import com.garlalin.agent.android.state.AndroidSkillDefinition

data class ConversationSettingsSnapshot(
    val availableModels: List<ConversationModelOption> = emptyList(),
    val availableSkills: List<AndroidSkillDefinition> = emptyList(),
    val availableMcpServers: List<AndroidMcpServerConfig> = emptyList(),
)
