/*
 * Gives each directive its own subtype. Data classes carry arguments, data objects take none, and
 * SkillAction chooses whether a named skill is enabled, disabled or listed.
 */
package com.garlalin.agent.android.runtime

sealed class Directive {
    data class Think(val level: ThinkingLevel) : Directive()
    data class Verbose(val enabled: Boolean) : Directive()
    /**
     * The provider may be null, but a model name is always required.
     */
    data class Model(val provider: String?, val model: String) : Directive()
    data class Agent(val agentId: String) : Directive()
    data class Skill(val name: String, val action: SkillAction) : Directive()
    data class Elevated(val enabled: Boolean) : Directive()
    data object Status : Directive()
    data object Help : Directive()
    data object Reset : Directive()
    data object Compact : Directive()

    enum class SkillAction { ENABLE, DISABLE, LIST }
}
