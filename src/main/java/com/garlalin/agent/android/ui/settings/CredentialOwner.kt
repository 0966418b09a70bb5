/*
 * Immutable credential-owner record; fieldCount is passed separately, not computed from fields.
 */
package com.garlalin.agent.android.ui.settings

data class CredentialOwner(
    val id: String,
    val displayName: String,
    val type: CredentialType,
    val fieldCount: Int,
    val fields: Map<String, String> = emptyMap(),
)
