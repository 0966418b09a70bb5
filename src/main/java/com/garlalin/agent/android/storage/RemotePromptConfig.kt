/*
 * Carries versioned prompt sections with a signature; no field has a default, so decoding requires
 * all three.
 */
package com.garlalin.agent.android.storage

import kotlinx.serialization.Serializable

@Serializable
data class RemotePromptConfig(
    val version: Int,
    val sections: PromptSections,
    val signature: String,
)
