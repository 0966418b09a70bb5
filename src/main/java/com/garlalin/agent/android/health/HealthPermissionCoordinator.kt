/*
 * Connects suspending callers to an activity-result launcher for health permissions. The activity
 * binds its launcher, and the first caller launches it and suspends on a deferred that later
 * callers share. The activity passes the granted set to onPermissionsResult, which completes that
 * deferred. Unbinding the same launcher completes any open request with null.
 */
package com.garlalin.agent.android.health

import androidx.activity.result.ActivityResultLauncher
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object HealthPermissionCoordinator : HealthPermissionRequester {

	@Volatile
	private var launcher: ActivityResultLauncher<Set<String>>? = null

	private val mutex = Mutex()
	private var pendingRequest: CompletableDeferred<Set<String>?>? = null

	fun bind(launcher: ActivityResultLauncher<Set<String>>) {
		this.launcher = launcher
	}

	fun unbind(launcher: ActivityResultLauncher<Set<String>>) {
		// The identity check keeps an older activity's unbind from clearing a newer binding.
		if (this.launcher === launcher) {
			this.launcher = null
			pendingRequest?.complete(null)
			pendingRequest = null
		}
	}

	fun onPermissionsResult(grantedPermissions: Set<String>) {
		pendingRequest?.complete(grantedPermissions)
		pendingRequest = null
	}

	override suspend fun requestPermissions(permissions: Set<String>): Set<String>? {
		// An empty request returns an empty set without launching, and a missing launcher returns
		// null.
		if (permissions.isEmpty()) return emptySet()

		val activeLauncher = launcher ?: return null
		val deferred: CompletableDeferred<Set<String>?>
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
				// The failure is rethrown from await to every caller sharing this request.
				deferred.completeExceptionally(throwable)
			}
		}

		return try {
			deferred.await()
		} finally {
			mutex.withLock {
				// Clears the slot only if no newer request has replaced it.
				if (pendingRequest === deferred && deferred.isCompleted) {
					pendingRequest = null
				}
			}
		}
	}
}
