package com.garlalin.agent.android.runtime

import android.content.SharedPreferences
import com.garlalin.agent.android.core.runtime.AgentRuntimeContract
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Chat Watchdog — detects when the agent stops without completing the task
 * and nudges it to continue.
 *
 * Flow:
 *   1. User sends a message -> watchdog starts watching that conversation
 *   2. Agent finishes processing
 *   3. If no new user message within 5 minutes, call the server watchdog endpoint
 *   4. If not completed, inject a nudge message and re-engage the agent
 *   5. Maximum 2 nudge attempts to prevent infinite loops
 *
 * Persistence: SharedPreferences "chatWatchdogEnabled" (default true)
 */
class ChatWatchdog(
    private val prefs: SharedPreferences,
    private val serverBaseUrl: () -> String,
    private val authTokenProvider: () -> String?,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    // ── Enabled toggle ──────────────────────────────────────────

    fun isEnabled(): Boolean {
        // The key is written on first read so later reads and the stored preference agree on the
        // default.
        if (!prefs.contains(ENABLED_KEY)) {
            // First launch: default to true
            prefs.edit().putBoolean(ENABLED_KEY, true).apply()
            return true
        }
        return prefs.getBoolean(ENABLED_KEY, true)
    }

    fun setEnabled(value: Boolean) {
        prefs.edit().putBoolean(ENABLED_KEY, value).apply()
    }

    // ── State ───────────────────────────────────────────────────

    private val idleThresholdMs = 300_000L // 5 minutes
    private val maxNudges = 2

    private var watchedConversationId: String? = null
    private var watchedUserMessageText: String? = null
    private var nudgeCount = 0
    private var pendingCheckJob: Job? = null

    /** Guard flag to prevent false-positive detection when watchdog injects a nudge message. */
    var isNudgeInProgress = false
        private set

    /** Reference to the runtime for re-engaging the agent with a nudge. Set after construction. */
    var runtime: WeakReference<AgentRuntimeContract>? = null

    // ── Public API ──────────────────────────────────────────────

    /** Call when the user sends a message. Starts/resets watching this conversation. */
    fun userDidSendMessage(conversationId: String, text: String) {
        if (!isEnabled()) return
        // The watchdog nudge itself IS a user message — don't reset the nudge count
        if (isNudgeInProgress) return

        // reset() cancels any pending check from the previous message before the new text is
        // watched.
        reset()
        watchedConversationId = conversationId
        watchedUserMessageText = text
        nudgeCount = 0
    }

    /** Call when the agent stops processing. Schedules an idle check for this conversation. */
    fun agentDidStopProcessing(conversationId: String, wasAborted: Boolean = false) {
        if (!isEnabled()) return
        // Stops for conversations other than the watched one are ignored, including when nothing
        // is watched (null).
        if (conversationId != watchedConversationId) return
        if (nudgeCount >= maxNudges) return

        // User-initiated abort — respect intentional stop
        if (wasAborted) {
            // Clearing the watch here means a later stop for this conversation is ignored until
            // the user sends again.
            reset()
            return
        }

        scheduleCheck()
    }

    /** Call when the user switches conversations. Cancels any pending check. */
    fun conversationDidChange() {
        reset()
    }

    fun reset() {
        pendingCheckJob?.cancel()
        pendingCheckJob = null
        watchedConversationId = null
        watchedUserMessageText = null
        nudgeCount = 0
        isNudgeInProgress = false
    }

    // ── Private ─────────────────────────────────────────────────

    private fun scheduleCheck() {
        // Only one pending check exists at a time; each stop restarts the full 300_000 ms (5
        // minute) wait.
        pendingCheckJob?.cancel()
        pendingCheckJob = scope.launch {
            delay(idleThresholdMs)
            performJudgment()
        }
    }

    private suspend fun performJudgment() {
        // State may have been cleared by reset() while the delay ran; returning here avoids
        // judging a conversation no longer watched.
        val convId = watchedConversationId ?: return
        val userText = watchedUserMessageText ?: return

        val context = WatchdogContext(
            userMessage = userText.take(500),
            transcript = "",
            messageCount = 0,
        )

        // A null result (network error, non-200, bad JSON) leaves state untouched and schedules
        // nothing, so the watchdog stays idle until the agent stops again.
        val result = callWatchdogEndpoint(context) ?: return

        if (result.completed) {
            reset()
        } else {
            // Incremented before sendNudge so the first nudge sees 1 and gets the milder text;
            // after the second, agentDidStopProcessing stops scheduling because nudgeCount reaches
            // maxNudges.
            nudgeCount++
            sendNudge(convId)
        }
    }

    /** Send a continuation message to re-engage the idle agent. */
    private suspend fun sendNudge(conversationId: String) {
        val nudgeText = if (nudgeCount == 1) {
            "[system: The user's task appears incomplete. Continue working on it. Use tools as needed.]"
        } else {
            "[system: WATCHDOG ALERT \u2014 You were given a task but stopped without completing it. You MUST continue NOW.]"
        }

        isNudgeInProgress = true
        try {
            // The flag is raised only around this call so userDidSendMessage ignores the nudge it
            // triggers; without it the nudge would reset nudgeCount to 0 and the two-nudge cap
            // could loop forever. The finally clears it even if sendMessage throws.
            runtime?.get()?.sendMessage(conversationId, nudgeText)
        } finally {
            isNudgeInProgress = false
        }
    }

    /** Call server watchdog endpoint (POST /chat/watchdog). */
    private fun callWatchdogEndpoint(context: WatchdogContext): WatchdogResult? {
        return try {
            val url = URL("${serverBaseUrl()}/chat/watchdog")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 30_000
            conn.readTimeout = 30_000

            val token = authTokenProvider()
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer $token")
            }

            conn.doOutput = true
            conn.outputStream.use { os ->
                val json = Json.encodeToString(context)
                os.write(json.toByteArray())
            }

            // Any status other than 200 is treated like a failure and yields no judgment.
            if (conn.responseCode != 200) return null

            val body = conn.inputStream.bufferedReader().readText()
            // Unknown response fields are ignored so extra server keys do not fail decoding.
            val jsonConfig = Json { ignoreUnknownKeys = true }
            jsonConfig.decodeFromString<WatchdogResult>(body)
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private const val ENABLED_KEY = "chatWatchdogEnabled"
    }
}
