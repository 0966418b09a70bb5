package com.garlalin.agent.android.runtime

/** A template together with its install state in the extensions store. */
data class SkillCatalogEntry(
    val template: SkillTemplate,
    val id: String,
    val isInstalled: Boolean,
    val isEnabled: Boolean,
)
