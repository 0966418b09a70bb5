/*
 * Resolves which server URL the agent talks to: a non-blank custom URL wins, otherwise a region is
 * looked up in a host map, falling back to a primary host. fetchServerList fills the cachedServers
 * and cachedPrimary state from a discovery endpoint, and the servers and primaryServerHost getters
 * read it. If fetchServerList has not yet succeeded, the built-in values are used. It blocks on
 * network I/O, so it belongs off the main thread and should run before URLs are resolved.
 */
package com.garlalin.agent.android.config

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

// Server configuration
// Discovers available servers from the discovery endpoint, falls back to hardcoded list.
object ServerConfig {
    private const val DISCOVERY_URL = "https://us.discovery.example/v1/servers"

    // Fallback servers if discovery fails
    private val fallbackServers = mapOf(
        "" to "https://us.discovery.example",
        "" to "https://ru.discovery.example"
    )

    /**
     * Replaced as a whole, and only when a discovery response contains a "servers" object.
     */
    private var cachedServers: Map<String, String> = emptyMap()
    private var cachedPrimary: String? = null

    /**
     * An empty cache falls back to the built-in map. This includes a discovery response whose
     * "servers" object is empty.
     */
    val servers: Map<String, String>
        get() = cachedServers.ifEmpty { fallbackServers }

    val primaryServerHost: String
        get() = cachedPrimary ?: "https://us.discovery.example"

    /**
     * A whitespace-only custom URL counts as blank, so region lookup is used instead.
     */
    fun baseUrl(selectedRegion: String?, customServerUrl: String?): String {
        if (!customServerUrl.isNullOrBlank()) {
            return customServerUrl.trimEnd(*charArrayOf())
        }
        return selectedServerHost(selectedRegion) + ""
    }

    fun authBaseUrl(customServerUrl: String?): String {
        if (!customServerUrl.isNullOrBlank()) {
            return customServerUrl.trimEnd(*charArrayOf())
        }
        return primaryServerHost + ""
    }

    fun serverHost(selectedRegion: String?, customServerUrl: String?): String {
        if (!customServerUrl.isNullOrBlank()) {
            return customServerUrl.trimEnd(*charArrayOf()).removeSuffix("")
        }
        return selectedServerHost(selectedRegion)
    }

    /**
     * A null or unknown region resolves to the primary host; for example, "eu" absent from the map
     * yields primaryServerHost.
     */
    private fun selectedServerHost(region: String?): String {
        return servers[region] ?: primaryServerHost
    }

    /** Fetches server list from the discovery endpoint. Performs blocking network I/O. */
    fun fetchServerList() {
        try {
            val connection = URL(DISCOVERY_URL).openConnection() as HttpURLConnection
            connection.connectTimeout = 10000
            connection.readTimeout = 10000

            // Any other status code leaves both caches unchanged.
            if (connection.responseCode == 200) {
                val json = JSONObject(connection.inputStream.bufferedReader().readText())
                val serversJson = json.optJSONObject("servers")
                if (serversJson != null) {
                    // Built in a local map and assigned only after the loop, so an exception
                    // partway through discards all entries and keeps the previous cache.
                    val result = mutableMapOf<String, String>()
                    for (key in serversJson.keys()) {
                        result[key] = serversJson.getString(key)
                    }
                    cachedServers = result
                }
                // A missing or blank "primary" keeps whatever primary was cached before.
                val primary = json.optString("primary", "")
                if (primary.isNotBlank()) {
                    cachedPrimary = primary
                }
            }
        } catch (_: Exception) {
            // Silently fail — fallback to hardcoded servers
        }
    }

    /** Get display name for a region code. */
    fun regionDisplayName(region: String): String = when (region) {
        "us" -> "United States"
        "ru" -> "Russia"
        "eu" -> "Europe"
        "asia" -> "Asia"
        else -> region.uppercase()
    }

    /** Get list of available region codes. */
    fun getAvailableRegions(): List<String> {
        // Sorted so callers get a stable order. When nothing has been discovered, this lists the
        // fallback map's keys.
        return servers.keys.sorted()
    }
}
