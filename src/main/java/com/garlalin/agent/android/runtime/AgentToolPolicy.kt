/*
 * Holds an agent's tool profile and optional allow and deny lists, and decides whether a named
 * tool may run.
 */
package com.garlalin.agent.android.runtime

import kotlinx.serialization.Serializable

@Serializable
data class AgentToolPolicy(
    val profile: ToolProfile = ToolProfile.FULL,
    val allowList: List<String>? = null,
    val denyList: List<String>? = null,
) {
    fun isAllowed(toolName: String): Boolean {
        // Deny wins, so a name in both lists is refused, and a non-null empty allow list refuses
        // every tool.
        if (denyList?.contains(toolName) == true) return false
        if (allowList == null) return true
        return allowList.contains(toolName)
    }

    companion object {
        val DEFAULT = AgentToolPolicy()
    }
}
