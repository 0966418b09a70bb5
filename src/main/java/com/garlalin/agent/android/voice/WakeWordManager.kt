/*
 * Runs a wake-word loop over a speech client. While the app is in the foreground and the setting
 * is enabled, it listens for the configured phrase, then captures the next utterance and passes
 * it, minus the phrase, to onCommand. Settings updates and foreground changes both go through
 * evaluate, which either stops the loop or starts monitoring. Recognizer callbacks relaunch on the
 * scope and take stateMutex, so every state change happens under the lock. The state normally
 * cycles MONITORING, CAPTURING, COOLDOWN and back to MONITORING.
 */
package com.garlalin.agent.android.voice

import android.speech.SpeechRecognizer
import com.garlalin.agent.android.audio.MicrophonePermissionCoordinator
import com.garlalin.agent.android.audio.MicrophonePermissionRequester
import com.garlalin.agent.android.state.AppSettingsStore
import com.garlalin.agent.android.state.WakeWordConfig
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class WakeWordManager(
    private val settingsStore: AppSettingsStore,
    private val permissionRequester: MicrophonePermissionRequester = MicrophonePermissionCoordinator,
    private val speechClient: WakeWordSpeechClient,
    private val onCommand: (String) -> Unit = WakeWordCommandBus::emitCommand,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) {
    private val stateMutex = Mutex()
    @Volatile private var foregroundActive = false
    @Volatile private var runtimeState = WakeWordRuntimeState.IDLE
    /**
     * Seeded from the current snapshot so evaluate has a config before the settings flow first
     * emits.
     */
    @Volatile private var config: WakeWordConfig = settingsStore.snapshot().wakeWordConfig.normalized()
    @Volatile private var captureTranscript = ""
    // Set before stopping the recognizer on purpose so the error callback that follows is swallowed.
    @Volatile private var ignoreNextError = false
    /**
     * Both jobs are read and replaced only while stateMutex is held.
     */
    private var captureTimeoutJob: Job? = null
    private var cooldownJob: Job? = null

    init {
        scope.launch {
            // collectLatest cancels an evaluate still pending for an older snapshot when a newer
            // one arrives.
            settingsStore.settings.collectLatest { snapshot ->
                config = snapshot.wakeWordConfig.normalized()
                evaluate()
            }
        }
    }

    /**
     * The flag changes at once but evaluation is asynchronous, so currentState can briefly report
     * the old state.
     */
    fun setForegroundActive(active: Boolean) {
        foregroundActive = active
        scope.launch { evaluate() }
    }

    fun currentState(): WakeWordRuntimeState = runtimeState

    suspend fun shutdown() {
        stateMutex.withLock {
            stopInternal(WakeWordRuntimeState.IDLE, destroyClient = true)
        }
    }

    private suspend fun evaluate() {
        stateMutex.withLock {
            if (!foregroundActive || !config.isEnabled) {
                stopInternal(WakeWordRuntimeState.IDLE)
                return
            }
            if (!speechClient.isAvailable) {
                stopInternal(WakeWordRuntimeState.UNAVAILABLE)
                return
            }
            // The check is against true, so a null result also counts as denial and yields ERROR.
            if (permissionRequester.requestPermission() != true) {
                stopInternal(WakeWordRuntimeState.ERROR)
                return
            }
            // Running states are left untouched. IDLE, ERROR and UNAVAILABLE fall through to a
            // fresh start.
            if (runtimeState == WakeWordRuntimeState.MONITORING ||
                runtimeState == WakeWordRuntimeState.CAPTURING ||
                runtimeState == WakeWordRuntimeState.COOLDOWN
            ) {
                return
            }
            startMonitoringLocked()
        }
    }

    private suspend fun startMonitoringLocked() {
        captureTranscript = ""
        runtimeState = WakeWordRuntimeState.MONITORING
        // The callbacks cannot take the mutex synchronously, so they launch coroutines that wait
        // until the current lock holder releases it.
        val started = speechClient.start(
            languageTag = Locale.getDefault().toLanguageTag(),
            onResult = { transcript, isFinal ->
                scope.launch { handleMonitoringTranscript(transcript, isFinal) }
            },
            onError = { code ->
                scope.launch { handleRecognizerError(code) }
            },
        )
        if (!started) {
            runtimeState = WakeWordRuntimeState.UNAVAILABLE
        }
    }

    private suspend fun startCaptureLocked() {
        captureTimeoutJob?.cancel()
        runtimeState = WakeWordRuntimeState.CAPTURING
        captureTranscript = ""
        val started = speechClient.start(
            languageTag = Locale.getDefault().toLanguageTag(),
            onResult = { transcript, isFinal ->
                scope.launch { handleCaptureTranscript(transcript, isFinal) }
            },
            onError = {
                scope.launch { finishCapture() }
            },
        )
        if (!started) {
            runtimeState = WakeWordRuntimeState.UNAVAILABLE
            return
        }
        // After 15 s the capture is finished with the latest partial transcript.
        captureTimeoutJob = scope.launch {
            delay(CAPTURE_TIMEOUT_MS)
            finishCapture()
        }
    }

    private suspend fun handleMonitoringTranscript(transcript: String, isFinal: Boolean) {
        stateMutex.withLock {
            if (runtimeState != WakeWordRuntimeState.MONITORING) return
            // This is a case-insensitive substring match. For example, the phrase "Hey Garl"
            // matches the transcript "ok hey garl lights on".
            val wakePhrase = config.wakePhrase.trim().lowercase(Locale.getDefault())
            val normalized = transcript.lowercase(Locale.getDefault())
            if (!normalized.contains(wakePhrase)) {
                // Non-final partials without the phrase are ignored. A final one ends the session,
                // so listening restarts.
                if (isFinal) {
                    restartMonitoringLocked()
                }
                return
            }
            ignoreNextError = true
            speechClient.stop()
            // The lock stays held through this pause, so queued callbacks wait until capture has
            // started.
            delay(WAKE_ACK_DELAY_MS)
            startCaptureLocked()
        }
    }

    private suspend fun handleCaptureTranscript(transcript: String, isFinal: Boolean) {
        stateMutex.withLock {
            if (runtimeState != WakeWordRuntimeState.CAPTURING) return
            // Each result replaces the previous one, so the latest partial wins.
            captureTranscript = transcript
            if (isFinal) {
                finishCaptureLocked()
            }
        }
    }

    private suspend fun finishCapture() {
        stateMutex.withLock {
            finishCaptureLocked()
        }
    }

    private suspend fun finishCaptureLocked() {
        // This guard makes finishing idempotent. If the timeout and a final result race, the
        // second caller sees COOLDOWN and returns.
        if (runtimeState != WakeWordRuntimeState.CAPTURING) return
        ignoreNextError = true
        speechClient.stop()
        captureTimeoutJob?.cancel()
        captureTimeoutJob = null
        // For example, the transcript "hey garl open mail" with the phrase "Hey Garl" gives "open
        // mail".
        val command = stripWakePhrase(captureTranscript, config.wakePhrase)
        if (command.isNotBlank()) {
            onCommand(command)
        }
        enterCooldownLocked()
    }

    private suspend fun enterCooldownLocked() {
        runtimeState = WakeWordRuntimeState.COOLDOWN
        cooldownJob?.cancel()
        cooldownJob = scope.launch {
            // For example, a cooldown of 2 seconds waits 2000 ms.
            delay((config.cooldownSeconds * 1000).toLong())
            stateMutex.withLock {
                // Foreground and enabled state may have changed during the cooldown, so they are
                // checked again.
                if (foregroundActive && config.isEnabled) {
                    startMonitoringLocked()
                } else {
                    stopInternal(WakeWordRuntimeState.IDLE)
                }
            }
        }
    }

    private suspend fun handleRecognizerError(code: Int) {
        stateMutex.withLock {
            // The flag absorbs exactly one error, the one caused by a deliberate stop.
            if (ignoreNextError) {
                ignoreNextError = false
                return
            }
            if (!foregroundActive || !config.isEnabled) {
                stopInternal(WakeWordRuntimeState.IDLE)
                return
            }
            when (code) {
                // These codes are treated as routine and trigger a quiet restart. Other codes show
                // ERROR for 600 ms while holding the lock, then retry.
                SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT,
                SpeechRecognizer.ERROR_CLIENT,
                -> restartMonitoringLocked()
                else -> {
                    runtimeState = WakeWordRuntimeState.ERROR
                    delay(RESTART_DELAY_MS)
                    if (foregroundActive && config.isEnabled) {
                        startMonitoringLocked()
                    }
                }
            }
        }
    }

    private suspend fun restartMonitoringLocked() {
        // Stopping may raise an error callback, which the flag suppresses.
        ignoreNextError = true
        speechClient.stop()
        delay(RESTART_DELAY_MS)
        if (foregroundActive && config.isEnabled) {
            startMonitoringLocked()
        } else {
            runtimeState = WakeWordRuntimeState.IDLE
        }
    }

    /**
     * This cancels pending timeout and cooldown work first, so neither can restart the recognizer
     * after the state is set.
     */
    private suspend fun stopInternal(state: WakeWordRuntimeState, destroyClient: Boolean = false) {
        captureTimeoutJob?.cancel()
        captureTimeoutJob = null
        cooldownJob?.cancel()
        cooldownJob = null
        ignoreNextError = true
        speechClient.stop()
        if (destroyClient) {
            speechClient.destroy()
        }
        captureTranscript = ""
        runtimeState = state
    }

    private fun stripWakePhrase(text: String, wakePhrase: String): String {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return ""
        // The pattern is anchored and escaped, so only a leading, literal occurrence of the phrase
        // is removed, along with any whitespace after it.
        val regex = Regex("^${Regex.escape(wakePhrase.trim())}\\s*", RegexOption.IGNORE_CASE)
        return trimmed.replace(regex, "").trim()
    }

    companion object {
        /**
         * The delays are in milliseconds: the capture limit, the pause after the wake phrase, and
         * the wait before restarting.
         */
        private const val CAPTURE_TIMEOUT_MS = 15_000L
        private const val WAKE_ACK_DELAY_MS = 300L
        private const val RESTART_DELAY_MS = 600L
    }
}
