package com.garlalin.agent.android.runtime

import android.content.SharedPreferences
import com.garlalin.agent.android.background.BackgroundTaskManager
import com.garlalin.agent.android.core.config.AgentConfig
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Runs the heartbeat tasks every heartbeat interval (the period BackgroundTaskManager schedules its
 * HEARTBEAT broadcast at) while the agent config enables the heartbeat. The time of the last regular
 * heartbeat is kept in prefs: a beat that comes sooner after it (an app restart) is a check-in.
 */
class HeartbeatManager(
    private val prefs: SharedPreferences,
    private val getConfig: () -> AgentConfig,
    private val tasks: List<suspend (HeartbeatContext) -> Unit> = emptyList(),
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
    private val intervalMs: Long = BackgroundTaskManager.HEARTBEAT_INTERVAL_MS,
) {
    private var job: Job? = null

    fun start() {
        // Calling start again while the loop runs does nothing.
        if (job?.isActive == true) return
        job = scope.launch {
            while (isActive) {
                // Config is read on every pass, so turning the heartbeat on or off applies from
                // the next interval without a restart.
                if (getConfig().enableHeartbeat) beat(System.currentTimeMillis())
                // The first beat runs at start; the delay is counted from the end of each beat, so
                // beats drift by the time tasks take.
                delay(intervalMs)
            }
        }
    }

    private suspend fun beat(nowMs: Long) {
        val last = prefs.getLong(KEY_LAST_HEARTBEAT_MS, 0L)
        // With a 30-minute interval, a beat 10 minutes after the stored time is a check-in; 0
        // means no beat stored, so the first ever beat is regular.
        val isCheckIn = last > 0L && nowMs - last < intervalMs
        // A check-in leaves the stored time alone, so the next regular beat is still measured from
        // the last regular one.
        if (!isCheckIn) prefs.edit().putLong(KEY_LAST_HEARTBEAT_MS, nowMs).apply()
        val context = HeartbeatContext(timestampMs = nowMs, isCheckIn = isCheckIn)
        // Each task is isolated so one failure does not skip the others.
        for (task in tasks) runCatching { task(context) }
    }

    private companion object {
        const val KEY_LAST_HEARTBEAT_MS = "heartbeat_last_run_ms"
    }
}
