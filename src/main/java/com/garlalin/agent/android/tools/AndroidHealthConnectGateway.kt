/*
 * Reads step, heart-rate, sleep and exercise data from Health Connect for a time window given by
 * the caller, and converts the records into the app's own HealthHeartRateSample,
 * HealthSleepSession and HealthWorkoutSession types. Every read gets its client through client(),
 * so only the context is kept between calls. Steps are summed into one total across response
 * pages, while the other reads map the records of one response.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.ExerciseSessionRecord
import androidx.health.connect.client.records.HeartRateRecord
import androidx.health.connect.client.records.SleepSessionRecord
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant

class AndroidHealthConnectGateway(
    private val context: Context,
) : HealthConnectGateway {
    /**
     * getOrCreate is called on each use rather than being stored in a field.
     */
    private fun client(): HealthConnectClient = HealthConnectClient.getOrCreate(context)

    /**
     * Passes the raw status integer through unchanged, so callers compare it against
     * HealthConnectClient's status constants for this provider package.
     */
    override suspend fun sdkStatus(): Int = HealthConnectClient.getSdkStatus(
        context = context,
        providerPackageName = "com.google.android.apps.healthdata",
    )

    override suspend fun grantedPermissions(): Set<String> =
        client().permissionController.getGrantedPermissions()

    override suspend fun readSteps(
        startTime: Instant,
        endTime: Instant,
    ): Long {
        var total = 0L
        // A null token requests the first page. Each response's pageToken then selects the next
        // page, and the loop ends when it comes back null.
        var pageToken: String? = null
        do {
            val response = client().readRecords(
                ReadRecordsRequest(
                    recordType = StepsRecord::class,
                    timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
                    pageToken = pageToken,
                ),
            )
            // Each StepsRecord carries its own count. For example, pages holding counts 1200 and
            // 300, then 500, give a total of 2000.
            total += response.records.sumOf { it.count }
            pageToken = response.pageToken
        } while (pageToken != null)
        return total
    }

    override suspend fun readHeartRateSamples(
        startTime: Instant,
        endTime: Instant,
    ): List<HealthHeartRateSample> {
        val response = client().readRecords(
            ReadRecordsRequest(
                recordType = HeartRateRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
            ),
        )
        // One HeartRateRecord can hold several samples, so flatMap merges them into a single list
        // in record order. Two records with 3 and 2 samples yield 5 entries.
        return response.records.flatMap { record ->
            record.samples.map { sample ->
                HealthHeartRateSample(
                    time = sample.time,
                    beatsPerMinute = sample.beatsPerMinute,
                )
            }
        }
    }

    override suspend fun readSleepSessions(
        startTime: Instant,
        endTime: Instant,
    ): List<HealthSleepSession> {
        val response = client().readRecords(
            ReadRecordsRequest(
                recordType = SleepSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
            ),
        )
        // Only each session's start and end instants are copied.
        return response.records.map { record ->
            HealthSleepSession(
                startTime = record.startTime,
                endTime = record.endTime,
            )
        }
    }

    override suspend fun readWorkoutSessions(
        startTime: Instant,
        endTime: Instant,
    ): List<HealthWorkoutSession> {
        val response = client().readRecords(
            ReadRecordsRequest(
                recordType = ExerciseSessionRecord::class,
                timeRangeFilter = TimeRangeFilter.between(startTime, endTime),
            ),
        )
        // exerciseType is the library's integer constant, and title is copied as the record holds
        // it.
        return response.records.map { record ->
            HealthWorkoutSession(
                startTime = record.startTime,
                endTime = record.endTime,
                exerciseType = record.exerciseType,
                title = record.title,
            )
        }
    }
}
