/*
 * Tracks plan usage between server syncs and turns the latest usage snapshot into a warning level.
 * Each increment bumps the cached snapshot. After five local increments, or on any increment while
 * blocked, it launches a background fetch of the usage endpoint. The fetched period nearest its
 * limit replaces the cache and is saved to SharedPreferences, so the constructor can restore it.
 * updateWarningLevel sets activeWarning, and dismissWarning records non-persistent levels so they
 * are not raised again until reset clears all state.
 */
package com.garlalin.agent.android.runtime

import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.json.JSONObject

class PlanUsageTracker(
    private val prefs: SharedPreferences,
    private val authBaseUrlProvider: () -> String,
    private val authTokenProvider: () -> String?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
) {
    /**
     * Counts increments since the last launched or successful sync; reaching syncInterval triggers
     * another sync.
     */
    private var localCount = 0
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val cacheKey = "usageTrackerSnapshot"
    private val syncInterval = 5

    /**
     * Holds dismissed non-persistent levels, which updateWarningLevel will not reactivate; only
     * reset empties it.
     */
    private val shownWarnings = mutableSetOf<WarningLevel>()
    var activeWarning: WarningLevel? = null
        private set

    var cachedUsage: UsageSnapshot? = null
        private set

    init {
        val raw = prefs.getString(cacheKey, null)
        if (raw != null) {
            // Corrupt or incompatible saved JSON decodes to null and is ignored, so cachedUsage
            // stays null.
            runCatching { json.decodeFromString(UsageSnapshot.serializer(), raw) }
                .getOrNull()?.let { snap ->
                    cachedUsage = snap
                    updateWarningLevel(snap)
                }
        }
    }

    fun increment() {
        localCount++
        cachedUsage?.let { snap ->
            val bumped = snap.copy(used = snap.used + 1)
            cachedUsage = bumped
            updateWarningLevel(bumped)
        }
        // While blocked, every increment syncs at once so the server figure replaces the local
        // estimate without waiting for five calls.
        val isHardBlock = activeWarning == WarningLevel.BLOCKED_100
        if (localCount >= syncInterval || isHardBlock) {
            localCount = 0
            scope.launch { syncWithServer() }
        }
    }

    /**
     * Does blocking network I/O on the calling thread; increment runs it on scope, which defaults
     * to Dispatchers.IO. A missing token, a non-200 status or any exception returns silently and
     * leaves the cached state untouched.
     */
    fun syncWithServer() {
        val token = authTokenProvider() ?: return
        try {
            val url = "${authBaseUrlProvider()}/subscription/usage"
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10_000
            conn.readTimeout = 10_000
            if (conn.responseCode != 200) return
            val body = conn.inputStream.bufferedReader().readText()
            val root = JSONObject(body)
            val plan = root.optString("plan", "free")
            val usage = root.optJSONObject("usage") ?: return

            // Pick the period closest to its limit
            var best: UsageSnapshot? = null
            var bestPercent = 0.0
            // Example: daily 40/50 gives 0.8 and weekly 90/200 gives 0.45, so daily wins. Ties
            // keep the earlier period because the comparison is strict. A period with used 0 or
            // max 0 is never chosen, so all-zero usage leaves the cache as it was.
            for (period in listOf("daily", "weekly", "monthly")) {
                val p = usage.optJSONObject(period) ?: continue
                val used = p.optInt("used", 0)
                val max = p.optInt("max", 0)
                if (max > 0) {
                    val pct = used.toDouble() / max.toDouble()
                    if (pct > bestPercent) {
                        bestPercent = pct
                        best = UsageSnapshot(used, max, plan, period)
                    }
                }
            }
            best?.let { snap ->
                cachedUsage = snap
                prefs.edit().putString(cacheKey, json.encodeToString(UsageSnapshot.serializer(), snap)).apply()
                updateWarningLevel(snap)
                // The server count supersedes local increments, so the counter restarts.
                localCount = 0
            }
        } catch (_: Exception) {}
    }

    fun dismissWarning() {
        val level = activeWarning ?: return
        // Persistent levels cannot be dismissed.
        if (level.isPersistent) return
        shownWarnings.add(level)
        activeWarning = null
    }

    fun reset() {
        shownWarnings.clear()
        activeWarning = null
        cachedUsage = null
        localCount = 0
        prefs.edit().remove(cacheKey).apply()
    }

    private fun updateWarningLevel(snap: UsageSnapshot) {
        val percent = snap.percent * 100
        // Bands are checked from the highest down, so the first match wins; for example, a percent
        // of 0.96 becomes 96 and matches RED_95. Anything below 80 clears the warning.
        val newLevel = when {
            percent >= 100 -> WarningLevel.BLOCKED_100
            percent >= 99 -> WarningLevel.CRITICAL_99
            percent >= 95 -> WarningLevel.RED_95
            percent >= 90 -> WarningLevel.ORANGE_90
            percent >= 80 -> WarningLevel.YELLOW_80
            else -> null
        } ?: run { activeWarning = null; return }

        // A dismissed non-persistent level leaves activeWarning holding whatever it held before.
        if (newLevel.isPersistent) {
            activeWarning = newLevel
        } else if (newLevel !in shownWarnings) {
            activeWarning = newLevel
        }
    }
}
