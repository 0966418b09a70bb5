/*
 * Maps each to-do state to its wire string.
 */
package com.garlalin.agent.android.state

enum class TodoStatus(val wireName: String) {
    PENDING("pending"),
    IN_PROGRESS("in_progress"),
    COMPLETED("completed");

    companion object {
        /**
         * Unlike SubscriptionStatus, an unmatched name returns null instead of a default.
         */
        fun fromWireName(wireName: String): TodoStatus? {
            return entries.firstOrNull { it.wireName == wireName }
        }
    }
}
