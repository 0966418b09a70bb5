/*
 * Asks the mesh gateway to start if paired, discarding any thrown exception.
 */
package com.garlalin.agent.android.runtime

internal suspend fun startMeshGatewayIfPaired() {
    runCatching {
        AppEnvironment.meshGatewayBacking.startIfPaired()
    }
}
