package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.state.AndroidSkillDefinition

/** A built-in, installable skill of the catalog. */
data class SkillTemplate(
    val id: String,
    val name: String,
    val description: String,
    val category: SkillCategory,
    val instructions: String,
    val triggers: List<String>,
    val toolNames: List<String> = emptyList(),
    // Ids of other templates this skill works with; install does not pull them in.
    val requiredConnectors: List<String> = emptyList(),
    val author: String,
    val version: String,
    val icon: String,
) {
    /** The stored skill: the store keys skills by name, so the template id becomes the name. */
    fun toSkillDefinition(): AndroidSkillDefinition = AndroidSkillDefinition(
        name = id,
        description = description,
        instructions = instructions,
        triggers = triggers,
        isEnabled = true,
        version = version,
    )
}
