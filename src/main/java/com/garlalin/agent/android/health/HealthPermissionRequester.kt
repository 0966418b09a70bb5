/*
 * Suspends for a permission request and returns a possibly null set of names.
 */
package com.garlalin.agent.android.health

interface HealthPermissionRequester {
	suspend fun requestPermissions(permissions: Set<String>): Set<String>?
}
