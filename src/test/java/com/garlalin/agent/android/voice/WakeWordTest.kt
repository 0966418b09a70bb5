/*
 * Drives WakeWordManager through one wake-phrase cycle under Robolectric, using a real
 * AndroidWakeWordSpeechClient whose SpeechRecognizer is a Robolectric shadow. Two recognition
 * results are fed in. The first, "ok hey agent", should move the manager from MONITORING to
 * CAPTURING on a new listening session. The second should publish only the words after the wake
 * phrase on WakeWordCommandBus and leave the manager in COOLDOWN.
 */
package com.garlalin.agent.android.voice

import android.app.Application
import android.content.ComponentName
import android.content.IntentFilter
import android.os.Bundle
import android.os.Looper
import android.speech.RecognitionService
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import com.garlalin.agent.android.audio.MicrophonePermissionRequester
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.WakeWordConfig
import java.nio.file.Files
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer

@RunWith(RobolectricTestRunner::class)
class WakeWordTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** Runs the main looper (where the recognizer lives) until [done], for at most five seconds. */
    private fun idleUntil(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5_000
        // The condition is checked before each pass, so one that already holds returns without
        // idling. Each pass idles the main looper and then sleeps 10 ms, so coroutines on
        // Dispatchers.Default can move on. The assertion fails with "timed out" once 5,000 ms have
        // passed.
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Builds a bundle holding a single candidate under RESULTS_RECOGNITION, the key
     * SpeechRecognizer results are read from, so triggerOnResults hands over the text as the
     * transcript.
     */
    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    @Test
    fun commandSpokenAfterTheWakePhraseReachesTheCommandBus() {
        val service = ComponentName("com.speech", "com.speech.Recognizer")
        shadowOf(app.packageManager).addServiceIfNotPresent(service)
        // The RecognitionService.SERVICE_INTERFACE intent filter lets a package-manager query for
        // recognition services, such as SpeechRecognizer.isRecognitionAvailable, find this
        // component.
        shadowOf(app.packageManager).addIntentFilterForService(service, IntentFilter(RecognitionService.SERVICE_INTERFACE))
        val settings = JsonFileAppSettingsStore(File(Files.createTempDirectory("wake").toFile(), "settings.json"))
        settings.update { it.copy(wakeWordConfig = WakeWordConfig(isEnabled = true, wakePhrase = "Hey Agent")) }
        // The manager's coroutines run off the test thread, while recognizer callbacks go through
        // the main looper, which is why the test waits with idleUntil. SupervisorJob keeps one
        // failed child from cancelling the others.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Collection starts before the manager does, so a collector is already waiting when the
        // command is published.
        val command = scope.async { WakeWordCommandBus.commands.first() }
        val manager = WakeWordManager(
            settingsStore = settings,
            permissionRequester = object : MicrophonePermissionRequester {
                override suspend fun requestPermission(): Boolean = true
            },
            speechClient = AndroidWakeWordSpeechClient(app),
            scope = scope,
        )
        try {
            manager.setForegroundActive(true)
            // The state alone doesn't show that a recognizer exists yet for the shadow to drive.
            idleUntil { manager.currentState() == WakeWordRuntimeState.MONITORING && ShadowSpeechRecognizer.getLatestSpeechRecognizer() != null }
            val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
            assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognizer.lastRecognizerIntent.action)

            // This intent is kept by reference; a later startListening records a new intent, which
            // the !== check below detects.
            val monitoring = recognizer.lastRecognizerIntent
            // The wake phrase is stored as "Hey Agent" but is heard in lowercase after "ok", so
            // the test expects matching to ignore case and leading words.
            recognizer.triggerOnResults(results("ok hey agent"))
            // Capture is a new listening session on the same recognizer.
            idleUntil { manager.currentState() == WakeWordRuntimeState.CAPTURING && recognizer.lastRecognizerIntent !== monitoring }
            recognizer.triggerOnResults(results("hey agent what is on my calendar"))
            idleUntil { command.isCompleted }
            assertEquals("what is on my calendar", runBlocking { command.await() })
            assertEquals(WakeWordRuntimeState.COOLDOWN, manager.currentState())
        } finally {
            // Cancelling in finally stops the manager's coroutines and the pending async even when
            // an assertion fails.
            scope.cancel()
        }
    }
}
