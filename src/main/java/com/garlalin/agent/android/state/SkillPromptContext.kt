/*
 * Pairs the available skill definitions with the active ones as two separate lists.
 */
package com.garlalin.agent.android.state

data class SkillPromptContext(
    val availableSkills: List<AndroidSkillDefinition>,
    val activeSkills: List<AndroidSkillDefinition>
)
