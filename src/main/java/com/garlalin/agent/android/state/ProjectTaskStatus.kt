/*
 * Maps task states to snake_case raw strings and looks them up again.
 */
package com.garlalin.agent.android.state

enum class ProjectTaskStatus(val rawValue: String) {
    PENDING("pending"),
    IN_PROGRESS("in_progress"),
    COMPLETED("completed"),
    CANCELLED("cancelled");

    companion object {
        /**
         * Exact case-sensitive match; null or unknown values return null.
         */
        fun fromRaw(value: String?): ProjectTaskStatus? = entries.find { it.rawValue == value }
    }
}
