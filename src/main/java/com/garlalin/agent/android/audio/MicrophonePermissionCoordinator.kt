/*
 * Turns an Activity's permission launcher into a suspending RECORD_AUDIO request. The host binds
 * its launcher, reports the dialog outcome through onPermissionResult, and unbinds on teardown.
 * requestPermission waits on a shared deferred that those calls complete, and callers arriving
 * mid-request await that same deferred.
 */
package com.garlalin.agent.android.audio

import android.Manifest
import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object MicrophonePermissionCoordinator : MicrophonePermissionRequester {
    @Volatile
    private var launcher: ActivityResultLauncher<String>? = null

    private val mutex = Mutex()
    private var pendingRequest: CompletableDeferred<Boolean?>? = null

    fun bind(launcher: ActivityResultLauncher<String>) {
        this.launcher = launcher
    }

    fun unbind(launcher: ActivityResultLauncher<String>) {
        if (this.launcher === launcher) {
            this.launcher = null
            // Completing with null lets suspended callers return instead of waiting forever.
            pendingRequest?.complete(null)
            pendingRequest = null
        }
    }

    fun onPermissionResult(granted: Boolean) {
        pendingRequest?.complete(granted)
        pendingRequest = null
    }

    override suspend fun requestPermission(): Boolean? {
        val launcher = launcher ?: return null

        // Reuse an in-flight request so only one permission dialog is launched at a time.
        val request = mutex.withLock {
            val current = pendingRequest
            if (current != null && !current.isCompleted) {
                return@withLock current to false
            }

            val created = CompletableDeferred<Boolean?>()
            pendingRequest = created
            created to true
        }

        val (deferred, shouldLaunch) = request
        if (shouldLaunch) {
            // A launch failure is stored in the shared deferred, so every awaiter rethrows it.
            runCatching {
                launcher.launch(Manifest.permission.RECORD_AUDIO)
            }.onFailure { error ->
                deferred.completeExceptionally(error)
            }
        }

        return try {
            deferred.await()
        } finally {
            mutex.withLock {
                // Clears the slot only when it still holds this completed deferred, so a cancelled
                // waiter leaves a live request in place.
                if (pendingRequest === deferred && deferred.isCompleted) {
                    pendingRequest = null
                }
            }
        }
    }
}
