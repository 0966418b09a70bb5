package com.garlalin.agent.android.runtime

internal class ChannelAutoReplyTokenProvider {
    /**
     * A refreshed token takes priority; the stored snapshot is used only when refresh yields null.
     */
    suspend operator fun invoke(): String? {
        // Try to refresh the token if expired or about to expire.
        // Falls back to current snapshot (possibly null = not logged in).
        return AppEnvironment.authSessionManagerBacking.refreshTokenIfNeeded()
            ?: AppEnvironment.settingsStoreBacking.snapshot().authToken
    }
}
