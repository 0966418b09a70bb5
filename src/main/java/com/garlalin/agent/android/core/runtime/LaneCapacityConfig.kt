/*
 * Holds per-lane concurrency limits that default to each LaneType's maxConcurrent; capacity looks
 * one up through an exhaustive when, so a new LaneType needs a branch here.
 */
package com.garlalin.agent.android.core.runtime

/**
 * Configurable lane capacities.
 */
data class LaneCapacityConfig(
    val main: Int = LaneType.MAIN.maxConcurrent,
    val cron: Int = LaneType.CRON.maxConcurrent,
    val subagent: Int = LaneType.SUBAGENT.maxConcurrent,
    val nested: Int = LaneType.NESTED.maxConcurrent,
) {
    fun capacity(lane: LaneType): Int = when (lane) {
        LaneType.MAIN -> main
        LaneType.CRON -> cron
        LaneType.SUBAGENT -> subagent
        LaneType.NESTED -> nested
    }
}
