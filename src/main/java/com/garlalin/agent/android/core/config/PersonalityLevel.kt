/*
 * Three personality levels; only the names and their declaration order are defined.
 */
package com.garlalin.agent.android.core.config

enum class PersonalityLevel {
    LLM,
    HUMAN,
    REALISTIC,
}
