/*
 * Plugin states, each paired with its lowercase wire string.
 */
package com.garlalin.agent.android.state

enum class AndroidPluginStatus(val wireName: String) {
    LOADED("loaded"),
    DISABLED("disabled"),
    FAILED("failed");

    companion object {
        fun fromWireName(value: String?): AndroidPluginStatus {
            // Matching is case-sensitive, so null, unknown strings and even "LOADED" fall back to
            // DISABLED.
            return entries.firstOrNull { it.wireName == value } ?: DISABLED
        }
    }
}
