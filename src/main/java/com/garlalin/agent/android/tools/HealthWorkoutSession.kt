/*
 * Holds one workout's start and end instants, exercise type code and optional title.
 */
package com.garlalin.agent.android.tools

import java.time.Instant

data class HealthWorkoutSession(
    val startTime: Instant,
    val endTime: Instant,
    val exerciseType: Int,
    val title: String? = null,
)
