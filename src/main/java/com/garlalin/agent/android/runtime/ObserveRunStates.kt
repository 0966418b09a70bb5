/*
 * Turns each run-state emission plus the current conversations into a live status snapshot for the
 * notifier.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.status.buildLiveStatusSnapshot

import kotlinx.coroutines.flow.collectLatest

internal suspend fun observeRunStates() {
    // A newer emission cancels any unfinished submit.
    AppEnvironment.runtimeBacking.runStates.collectLatest { states ->
        AppEnvironment.liveStatusNotifierBacking.submit(
            buildLiveStatusSnapshot(states, AppEnvironment.repositoryBacking.snapshotConversations())
        )
    }
}
