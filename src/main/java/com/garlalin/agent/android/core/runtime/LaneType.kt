package com.garlalin.agent.android.core.runtime

/**
 * Semaphore lane types controlling concurrent agent execution.
 *
 * Each lane has a maximum concurrency limit.
 */
enum class LaneType(
    val maxConcurrent: Int,
    val displayName: String,
) {
    /**
     * These limits are only defaults; LaneCapacityConfig can override each one. CRON allows one
     * run at a time.
     */
    MAIN(maxConcurrent = 3, displayName = "Main"),
    CRON(maxConcurrent = 1, displayName = "Scheduled"),
    SUBAGENT(maxConcurrent = 8, displayName = "Subagent"),
    NESTED(maxConcurrent = 2, displayName = "Nested"),
}
