/*
 * Describes a credential by owner, display name and field count, holding no values.
 */
package com.garlalin.agent.android.ui.extensions

data class CredentialUi(val ownerId: String, val displayName: String, val fieldCount: Int)
