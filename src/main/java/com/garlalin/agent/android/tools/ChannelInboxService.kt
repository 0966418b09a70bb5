/*
 * Fetches one device's pending channel messages from a server, wrapped in a Result.
 */
package com.garlalin.agent.android.tools

interface ChannelInboxService {
    suspend fun fetchPendingMessages(
        baseUrl: String,
        authToken: String,
        deviceId: String,
    ): Result<List<PendingChannelMessage>>
}
