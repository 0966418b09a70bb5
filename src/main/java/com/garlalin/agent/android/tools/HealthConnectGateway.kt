/*
 * Declares the Health Connect reads that AndroidHealthService makes. Each read takes a start and
 * end Instant as its window. Heart rate and sleep come back as the plain data classes declared
 * below, and steps come back as a single Long total.
 */
package com.garlalin.agent.android.tools

import java.time.Instant

/**
 * Health Connect reads used by AndroidHealthService; sdkStatus is a HealthConnectClient SDK_* code.
 */
interface HealthConnectGateway {
    suspend fun sdkStatus(): Int
    suspend fun grantedPermissions(): Set<String>
    suspend fun readSteps(startTime: Instant, endTime: Instant): Long
    suspend fun readHeartRateSamples(startTime: Instant, endTime: Instant): List<HealthHeartRateSample>
    suspend fun readSleepSessions(startTime: Instant, endTime: Instant): List<HealthSleepSession>
    suspend fun readWorkoutSessions(startTime: Instant, endTime: Instant): List<HealthWorkoutSession>
}

data class HealthHeartRateSample(
    val time: Instant,
    val beatsPerMinute: Long,
)

data class HealthSleepSession(
    val startTime: Instant,
    val endTime: Instant,
)
