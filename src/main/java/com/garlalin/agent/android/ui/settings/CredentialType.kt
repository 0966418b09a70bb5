/*
 * Four credential categories, each constant carrying a fixed label string.
 */
package com.garlalin.agent.android.ui.settings

enum class CredentialType(val label: String) {
    MCP("MCP"),
    TOOLS("Tools"),
    SKILLS("Skills"),
    INTEGRATIONS("Integrations"),
}
