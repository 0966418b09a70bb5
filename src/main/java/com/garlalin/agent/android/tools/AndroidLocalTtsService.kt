package com.garlalin.agent.android.tools

import android.content.Context
import android.speech.tts.TextToSpeech
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * [LocalTtsService] backed by the platform [TextToSpeech] engine.
 *
 * The engine is created lazily on first use. Initialisation is
 * asynchronous — callers wait on a [CompletableDeferred] resolved from the
 * init listener.
 *
 * Voice/rate selection is applied lazily: the most recent selection is kept in
 * fields and re-applied to the engine each time it becomes ready, so a
 * selection made before init completes still takes effect.
 */
class AndroidLocalTtsService(context: Context) : LocalTtsService {

    private val appContext: Context = context.applicationContext

    /** Guards [engine] / [initDeferred] lifecycle. */
    private val initMutex = Mutex()

    @Volatile
    private var engine: TextToSpeech? = null

    @Volatile
    private var initDeferred: CompletableDeferred<Boolean>? = null

    @Volatile
    private var selectedVoiceId: String? = null

    @Volatile
    private var normalizedRate: Float = 0.5f

    override suspend fun speak(text: String): Boolean {
        val tts = ensureEngine() ?: return false
        // Engine calls run on the main thread.
        return withContext(Dispatchers.Main.immediate) {
            // Re-applied on every call, so the stored rate and voice win over any change made to
            // the engine elsewhere.
            applySelection(tts)
            val utteranceId = UUID.randomUUID().toString()
            // QUEUE_FLUSH drops any utterance still queued or playing, so each call interrupts the
            // previous one.
            val status = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId)
            status == TextToSpeech.SUCCESS
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.Main.immediate) {
            // Does nothing if no engine has been created, and never triggers initialisation.
            engine?.stop()
        }
    }

    override suspend fun listVoices(): List<DeviceTtsVoice> {
        val tts = ensureEngine() ?: return emptyList()
        return withContext(Dispatchers.Main.immediate) {
            tts.voices.orEmpty()
                .map { voice ->
                    val language = voice.locale?.toLanguageTag().orEmpty().ifBlank { "und" }
                    DeviceTtsVoice(
                        id = voice.name,
                        name = voice.name,
                        language = language,
                        quality = voice.quality,
                        requiresNetwork = voice.isNetworkConnectionRequired,
                    )
                }
                .sortedWith(compareBy<DeviceTtsVoice> { it.language }.thenBy { it.name })
        }
    }

    override suspend fun setVoice(voiceId: String): Boolean {
        val tts = ensureEngine() ?: return false
        return withContext(Dispatchers.Main.immediate) {
            val voice = tts.voices.orEmpty().firstOrNull { it.name == voiceId } ?: return@withContext false
            // Remembered so the voice is re-applied after a later re-initialisation or before each
            // speak call.
            selectedVoiceId = voice.name
            tts.setVoice(voice)
            true
        }
    }

    override suspend fun setRate(normalizedRate: Float): Float {
        val clamped = normalizedRate.coerceIn(0f, 1f)
        // Stored even when no engine exists yet; applySelection reads it once init succeeds, so a
        // rate set early is not lost.
        this.normalizedRate = clamped
        withContext(Dispatchers.Main.immediate) {
            engine?.setSpeechRate(toAndroidRate(clamped))
        }
        return clamped
    }

    /**
     * Returns a ready engine, performing (or re-performing) initialisation if
     * needed. Returns null when the engine could not be initialised.
     */
    private suspend fun ensureEngine(): TextToSpeech? {
        // Reads engine and initDeferred without the lock, so a caller can await a pending init
        // here; a false result falls through to the locked path, which retries initialisation.
        engine?.let { existing ->
            // Fast path — engine exists and its init succeeded.
            val pending = initDeferred
            if (pending == null) return existing
            // If init already completed, trust it; otherwise wait for the result.
            if (pending.await()) return existing
        }

        return initMutex.withLock {
            // Re-check under the lock.
            val existing = engine
            if (existing != null) {
                val pending = initDeferred
                if (pending == null) return existing
                if (pending.await()) return existing
            }

            val deferred = CompletableDeferred<Boolean>()
            // Published before the engine exists, so a concurrent fast-path caller that sees the
            // new engine also sees a deferred it can await.
            initDeferred = deferred

            var createdEngine: TextToSpeech? = null
            withContext(Dispatchers.Main.immediate) {
                // The listener reads createdEngine rather than a constructor result, so it only
                // succeeds once the assignment has happened; a callback delivered before then sees
                // null and reports failure.
                createdEngine = TextToSpeech(appContext) { status ->
                    val created = createdEngine
                    if (status == TextToSpeech.SUCCESS && created != null) {
                        created.language = Locale.getDefault()
                        // Apply any pending selection that arrived pre-init.
                        applySelection(created)
                        deferred.complete(true)
                    } else {
                        deferred.complete(false)
                    }
                }
                engine = createdEngine
            }

            // Suspends until the init listener resolves the deferred; the listener is the only
            // place that completes it, so a listener that never fires leaves this call and the
            // held lock waiting.
            val ok = deferred.await()
            if (ok) {
                engine
            } else {
                withContext(Dispatchers.Main.immediate) {
                    // A failed init shuts the engine down and clears the field; the deferred stays
                    // set to false, so the next call sees no engine and retries from scratch.
                    engine?.shutdown()
                    engine = null
                }
                null
            }
        }
    }

    /** Re-applies the current rate and voice selection to a ready engine. */
    private fun applySelection(tts: TextToSpeech) {
        tts.setSpeechRate(toAndroidRate(normalizedRate))
        val pendingVoiceId = selectedVoiceId
        if (pendingVoiceId != null) {
            val voice = tts.voices.orEmpty().firstOrNull { it.name == pendingVoiceId }
            if (voice != null) {
                tts.setVoice(voice)
            }
        }
    }

    /**
     * Maps a normalized 0–1 rate to the Android speech-rate multiplier.
     * 0.5 maps to 1.0 (engine default); 1.0 maps to 1.7.
     */
    private fun toAndroidRate(normalizedRate: Float): Float =
        0.3f + normalizedRate.coerceIn(0f, 1f) * 1.4f
}
