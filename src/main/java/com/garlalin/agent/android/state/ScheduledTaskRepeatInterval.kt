/*
 * Maps each repeat interval to its lowercase raw string.
 */
package com.garlalin.agent.android.state

enum class ScheduledTaskRepeatInterval(val rawValue: String) {
  NONE("none"),
  HOURLY("hourly"),
  DAILY("daily"),
  WEEKLY("weekly");

  companion object {
    /**
     * Matching is exact and case-sensitive, so null or unknown text yields null rather than NONE.
     */
    fun fromRaw(value: String?): ScheduledTaskRepeatInterval? {
      return entries.firstOrNull { it.rawValue == value }
    }
  }
}
