/*
 * Carries what an MCP install returns: identity, description, default URL and required credential
 * field schemas.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.SecretFieldSchema

data class MarketplaceMcpInstall(
    val id: String,
    val name: String,
    val description: String,
    val defaultUrl: String,
    val requiredCredentials: List<SecretFieldSchema>,
)
