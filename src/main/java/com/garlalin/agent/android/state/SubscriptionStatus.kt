/*
 * Maps each subscription state to the lowercase string it uses on the wire.
 */
package com.garlalin.agent.android.state

enum class SubscriptionStatus(
    val wireName: String
) {
    NONE("none"),
    TRIAL("trial"),
    ACTIVE("active"),
    EXPIRED("expired"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Any unmatched or null value falls back to NONE; for example, "paused" yields NONE.
         */
        fun fromWireName(value: String?): SubscriptionStatus {
            return entries.firstOrNull { it.wireName == value } ?: NONE
        }
    }
}
