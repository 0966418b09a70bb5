/*
 * Maps task priorities to lowercase raw strings and back.
 */
package com.garlalin.agent.android.state

enum class ProjectTaskPriority(val rawValue: String) {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    companion object {
        /**
         * Case-sensitive; null or unknown text gives null.
         */
        fun fromRaw(value: String?): ProjectTaskPriority? = entries.find { it.rawValue == value }
    }
}
