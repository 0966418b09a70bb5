package com.garlalin.agent.android.tools

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.os.Build
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.android.gms.tasks.CancellationTokenSource
import com.google.android.gms.tasks.Task
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * A fresh fix from the fused location provider, else the last known location; null without
 * location permission or when neither is available.
 */
class AndroidCurrentLocationService(
    private val context: Context,
) : CurrentLocationService {
    @SuppressLint("MissingPermission")
    override suspend fun getCurrentLocation(): CurrentLocationSnapshot? {
        if (!hasForegroundLocationPermission(context)) return null
        val client = LocationServices.getFusedLocationProviderClient(context)
        val priority = if (granted(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Priority.PRIORITY_HIGH_ACCURACY
        } else {
            Priority.PRIORITY_BALANCED_POWER_ACCURACY
        }
        val tokenSource = CancellationTokenSource()
        val location: Location? = try {
            runCatching { await(client.getCurrentLocation(priority, tokenSource.token)) }.getOrNull()
                ?: runCatching { await(client.lastLocation) }.getOrNull()
        } finally {
            tokenSource.cancel()
        }
        return location?.let {
            CurrentLocationSnapshot(
                latitude = it.latitude,
                longitude = it.longitude,
                accuracyMeters = if (it.hasAccuracy()) it.accuracy.toDouble() else null,
            )
        }
    }
}

internal fun hasForegroundLocationPermission(context: Context): Boolean =
    granted(context, Manifest.permission.ACCESS_FINE_LOCATION) ||
        granted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

private fun granted(context: Context, permission: String): Boolean =
    context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Suspends until the Play services task completes; a failed task throws its exception.
 */
internal suspend fun <T> await(task: Task<T>): T = suspendCancellableCoroutine { continuation ->
    task.addOnCompleteListener { completed ->
        when {
            completed.isSuccessful -> continuation.resume(completed.result)
            completed.isCanceled -> continuation.cancel()
            else -> continuation.resumeWithException(completed.exception ?: IllegalStateException("Task failed"))
        }
    }
}

/**
 * Before Android 10 there is no separate background permission: foreground access covers it.
 */
internal fun hasBackgroundLocationPermission(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        granted(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
    } else {
        hasForegroundLocationPermission(context)
    }
