/*
 * Every field is nullable and defaults to null, so a draft can carry any subset of conversation
 * settings.
 */
package com.garlalin.agent.android.ui

data class ConversationSettingsDraft(
    val systemPrompt: String? = null,
    val modelOverride: String? = null,
    val memoryMode: String? = null,
    val enabledSkillNames: List<String>? = null,
    val enabledMcpServers: List<String>? = null,
)
