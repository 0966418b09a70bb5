/*
 * Holds a proactive tool's status, last run and alert times, run, alert and error counters, and
 * last error; the defaults describe a stopped tool that has never run.
 */
package com.garlalin.agent.android.tools

import java.time.Instant

data class ProactiveToolStats(
    val status: ProactiveToolStatus = ProactiveToolStatus.STOPPED,
    val lastRunAt: Instant? = null,
    val lastAlertAt: Instant? = null,
    val runCount: Int = 0,
    val alertCount: Int = 0,
    val errorCount: Int = 0,
    val consecutiveErrors: Int = 0,
    val lastError: String? = null,
)
