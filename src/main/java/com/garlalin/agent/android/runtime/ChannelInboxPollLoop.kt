/*
 * Polls the channel inbox every 15 seconds forever, refreshing widgets only after a poll that
 * processed items.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.tools.ChannelInboxSyncService
import kotlinx.coroutines.delay

internal class ChannelInboxPollLoop(
    private val channelInboxSyncService: ChannelInboxSyncService,
) {
    suspend operator fun invoke() {
        val pollIntervalMs = 15_000L
        while (true) {
            // Thrown errors and failed Results both become 0, so the loop never stops.
            val processed = runCatching {
                channelInboxSyncService.pollOnce().getOrDefault(0)
            }.getOrDefault(0)
            if (processed > 0) {
                AppEnvironment.refreshWidgets()
            }
            delay(pollIntervalMs)
        }
    }
}
