package com.garlalin.agent.android.runtime

/** Groups the built-in skill templates in the catalog; displayName is also matched by search. */
enum class SkillCategory(val displayName: String) {
    CODING("Coding"),
    COMMUNICATION("Communication"),
    CREATIVE("Creative"),
    MEDIA("Media"),
    PRODUCTIVITY("Productivity"),
    RESEARCH("Research"),
    SYSTEM("System"),
}
