/*
 * Serializable settings for which provider and model an agent uses, with fallbacks, a thinking
 * level that defaults to LOW, and an optional context limit.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

/**
 * 智能体的模型配置。
 *
 * [DEFAULT] 为所有字段均取默认值的配置。
 */
@Serializable
data class AgentModelConfig(
    val primaryProvider: String? = null,
    val primaryModel: String? = null,
    val fallbacks: List<String> = emptyList(),
    val thinkingLevel: ThinkingLevel = ThinkingLevel.LOW,
    val maxContextTokens: Int? = null,
) {
    companion object {
        /**
         * Because equality is by value, any config can be compared with this one to check that
         * every field is still default.
         */
        val DEFAULT = AgentModelConfig()
    }
}
