/*
 * Describes one proactive tool's state and counters; by default it is stopped, not running, at a
 * 30-second interval, with zero counts.
 */
package com.garlalin.agent.android.ui

/**
 * The status and isRunning fields are set separately, so a copy can change one without the other.
 */
data class ProactiveToolInfo(
    val name: String,
    val description: String,
    val status: ProactiveToolStatus = ProactiveToolStatus.Stopped,
    val isRunning: Boolean = false,
    val intervalSeconds: Int = 30,
    val runCount: Int = 0,
    val alertCount: Int = 0,
    val errorCount: Int = 0,
    val lastCheckAgo: String? = null,
    val lastError: String? = null,
)
