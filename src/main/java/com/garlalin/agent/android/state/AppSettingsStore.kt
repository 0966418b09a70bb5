/*
 * Declares a settings store that publishes snapshots as a StateFlow and changes them through
 * provider-key helpers or a general transform.
 */
package com.garlalin.agent.android.state

import kotlinx.coroutines.flow.StateFlow

interface AppSettingsStore {
    val settings: StateFlow<AppSettingsSnapshot>

    fun snapshot(): AppSettingsSnapshot

    fun loadProviderKey(providerId: String): String?

    fun saveProviderKey(providerId: String, apiKey: String)

    fun setActiveProvider(providerId: String)

    /**
     * The transform receives a snapshot and returns its replacement.
     */
    fun update(transform: (AppSettingsSnapshot) -> AppSettingsSnapshot)
}
