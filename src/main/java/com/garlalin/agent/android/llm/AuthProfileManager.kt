/*
 * Keeps an in-memory list of auth profiles, loaded once from SharedPreferences at construction and
 * rewritten whole as one JSON string after each change. Lookups filter by provider or id, and
 * setActive leaves only the chosen profile active among that provider's profiles.
 */
package com.garlalin.agent.android.llm

import android.content.SharedPreferences

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Manages named auth profiles per provider.
 * Supports multiple accounts per provider with active-profile selection.
 */
class AuthProfileManager(private val prefs: SharedPreferences) {

    /**
     * encodeDefaults keeps fields such as isActive and createdAtMs in the stored JSON, and
     * ignoreUnknownKeys lets saved entries with extra fields still decode.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val storageKey = "auth_profiles"
    private var profiles = mutableListOf<AuthProfile>()

    init { load() }

    fun listProfiles(providerId: String? = null): List<AuthProfile> =
        if (providerId != null) profiles.filter { it.providerId == providerId }
        else profiles.toList()

    fun activeProfile(providerId: String): AuthProfile? =
        profiles.firstOrNull { it.providerId == providerId && it.isActive }

    fun addProfile(profile: AuthProfile): AuthProfile {
        profiles.add(profile)
        save()
        return profile
    }

    fun removeProfile(profileId: String) {
        profiles.removeAll { it.id == profileId }
        save()
    }

    fun setActive(profileId: String) {
        // An unknown id returns without changing or saving anything.
        val target = profiles.firstOrNull { it.id == profileId } ?: return
        profiles.replaceAll { p ->
            if (p.providerId == target.providerId) p.copy(isActive = p.id == profileId) else p
        }
        save()
    }

    fun updateProfile(profileId: String, transform: (AuthProfile) -> AuthProfile) {
        val idx = profiles.indexOfFirst { it.id == profileId }
        if (idx >= 0) {
            profiles[idx] = transform(profiles[idx])
            save()
        }
    }

    private fun save() {
        prefs.edit().putString(storageKey, json.encodeToString(profiles)).apply()
    }

    private fun load() {
        val saved = prefs.getString(storageKey, null) ?: return
        // Unparseable stored data yields an empty list rather than an exception, and the bad
        // string stays in prefs until the next save overwrites it.
        profiles = runCatching { json.decodeFromString<MutableList<AuthProfile>>(saved) }
            .getOrElse { mutableListOf() }
    }
}
