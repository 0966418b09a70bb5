/*
 * Suspends until the manager's pending connection attempt completes, and returns at once when no
 * attempt is pending.
 */
package com.garlalin.agent.android.mesh

private suspend fun DeviceMeshManager.awaitConnectDeferred() {
    connectDeferred?.await()
}
