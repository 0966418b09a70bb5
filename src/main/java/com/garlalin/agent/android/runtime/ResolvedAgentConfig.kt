/*
 * Pairs an agent definition with its effective model, tool policy and a nullable skills set.
 */
package com.garlalin.agent.android.runtime

data class ResolvedAgentConfig(
    val definition: AgentDefinition,
    val effectiveModel: AgentModelConfig,
    val effectiveSkills: Set<String>?,
    val effectiveToolPolicy: AgentToolPolicy,
)
