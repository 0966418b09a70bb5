package com.garlalin.agent.android.location

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.result.ActivityResultLauncher
import com.garlalin.agent.android.tools.hasBackgroundLocationPermission
import com.garlalin.agent.android.tools.hasForegroundLocationPermission
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Asks for foreground location first and, once that is held, for background location (Android
 * asks for the two separately). The status returned is read back from the granted permissions.
 */
object GeofencePermissionCoordinator : GeofencePermissionRequester {
    @Volatile
    private var appContext: Context? = null

    @Volatile
    private var launcher: ActivityResultLauncher<Array<String>>? = null

    private val mutex = Mutex()
    private var pendingRequest: CompletableDeferred<Map<String, Boolean>?>? = null

    fun bind(context: Context, launcher: ActivityResultLauncher<Array<String>>) {
        // The application context, so keeping it in this object does not hold on to an Activity.
        appContext = context.applicationContext
        this.launcher = launcher
    }

    fun unbind(launcher: ActivityResultLauncher<Array<String>>) {
        // Identity check: an old screen unbinding after a new one has bound must not clear the new
        // launcher or fail its request.
        if (this.launcher === launcher) {
            this.launcher = null
            // Completing with null wakes every waiting caller once the launcher is gone.
            pendingRequest?.complete(null)
            pendingRequest = null
        }
    }

    fun onPermissionsResult(grants: Map<String, Boolean>) {
        pendingRequest?.complete(grants)
        pendingRequest = null
    }

    override suspend fun requestPermissions(): GeofencePermissionStatus? {
        val context = appContext ?: return null
        val current = statusOf(context)
        // Nothing is launched when everything that can be asked for is already held.
        val permissions = when {
            // Fine and coarse are asked together; the user may grant only coarse.
            !current.foregroundGranted -> arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            // Background is asked only once foreground is held, as Android requires.
            !current.backgroundGranted -> arrayOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            else -> return current
        }
        // Checked after the status, so a caller that already holds everything gets the status even
        // with no screen bound.
        val activeLauncher = launcher ?: return null
        val deferred: CompletableDeferred<Map<String, Boolean>?>
        val shouldLaunch: Boolean

        // Callers arriving while a request is still open share it instead of launching again.
        mutex.withLock {
            val currentRequest = pendingRequest
            if (currentRequest != null && !currentRequest.isCompleted) {
                deferred = currentRequest
                shouldLaunch = false
            } else {
                deferred = CompletableDeferred()
                pendingRequest = deferred
                shouldLaunch = true
            }
        }

        if (shouldLaunch) {
            try {
                activeLauncher.launch(permissions)
            } catch (throwable: Throwable) {
                // A launch failure goes through the deferred, so every waiting caller rethrows it
                // from await instead of waiting forever.
                deferred.completeExceptionally(throwable)
            }
        }

        val result = try {
            deferred.await()
        } finally {
            mutex.withLock {
                // Cleared only if it is still this request and finished; a newer request stays.
                if (pendingRequest === deferred && deferred.isCompleted) {
                    pendingRequest = null
                }
            }
        }
        // null (unbound) gives null; otherwise the status is read back from the system, not from
        // the grants map, since the user may have granted only part.
        return result?.let { statusOf(context) }
    }

    private fun statusOf(context: Context) = GeofencePermissionStatus(
        foregroundGranted = hasForegroundLocationPermission(context),
        backgroundGranted = hasBackgroundLocationPermission(context),
    )
}
