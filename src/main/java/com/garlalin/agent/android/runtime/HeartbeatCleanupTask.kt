package com.garlalin.agent.android.runtime

internal class HeartbeatCleanupTask {
    suspend operator fun invoke(context: HeartbeatContext) {
        // Check-ins skip all cleanup work.
        if (context.isCheckIn) return
        // Each step is wrapped separately so one failure does not skip the steps after it.
        runCatching { AppEnvironment.subagentRegistryBacking.cleanup() }
        runCatching { AppEnvironment.sessionMessengerBacking.cleanup() }
        // Sync usage counters with server
        runCatching { AppEnvironment.planUsageTrackerBacking.syncWithServer() }
        // Evolution engine: run a cycle if due
        runCatching { AppEnvironment.evolutionEngineBacking.checkAndRunCycle() }
        // Mesh coordination: recalculate
        runCatching { AppEnvironment.meshCoordinatorBacking.recalculate() }
    }
}
