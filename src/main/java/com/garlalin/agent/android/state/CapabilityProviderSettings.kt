/*
 * Holds one capability's on/off flag, endpoint and model, which default to disabled and blank.
 */
package com.garlalin.agent.android.state

data class CapabilityProviderSettings(
    val capability: String,
    val isEnabled: Boolean = false,
    val baseUrl: String = "",
    val model: String = "",
)
