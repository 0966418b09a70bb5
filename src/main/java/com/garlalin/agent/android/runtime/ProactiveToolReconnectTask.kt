package com.garlalin.agent.android.runtime

/**
 * Reconnects proactive tools that need it. Failures are ignored.
 */
internal class ProactiveToolReconnectTask {
    suspend operator fun invoke() {
        // Any exception from the reconnect is swallowed, so callers never see a failure.
        runCatching {
            AppEnvironment.proactiveToolManagerBacking.reconnectIfNeeded()
        }
    }
}
