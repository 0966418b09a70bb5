/*
 * Holds an installed extension's name, free-text type, enabled flag and description.
 */
package com.garlalin.agent.android.ui.extensions

data class InstalledExtensionUi(val name: String, val type: String, val isEnabled: Boolean, val description: String)
