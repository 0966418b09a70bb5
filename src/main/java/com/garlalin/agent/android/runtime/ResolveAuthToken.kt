package com.garlalin.agent.android.runtime

// Falls back to the stored token when no refreshed token is returned.
internal suspend fun resolveAuthToken(): String? =
    AppEnvironment.authSessionManagerBacking.refreshTokenIfNeeded() ?: AppEnvironment.settingsStoreBacking.snapshot().authToken
