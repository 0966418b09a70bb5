/*
 * Writes received audio bytes to a file in the app's TTS folder, plays it with a MediaPlayer and
 * remembers the bytes, path and extension so saveLastAudio can copy or rewrite that audio under a
 * chosen name. play and stop run on the main dispatcher and both go through stopInternal, so only
 * the player held in mediaPlayer is kept. saveLastAudio runs on IO and reads the same volatile
 * fields.
 */
package com.garlalin.agent.android.tools

import android.content.Context
import android.media.MediaPlayer

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AndroidServerAudioStore(
    context: Context,
) : ServerAudioStore {
    private val appContext = context.applicationContext
    private val audioDir = File(appContext.filesDir, "TTS").apply { mkdirs() }

    @Volatile
    private var lastAudioData: ByteArray? = null

    @Volatile
    private var lastAudioPathBacking: String? = null

    @Volatile
    private var lastExtension: String = "mp3"

    @Volatile
    private var mediaPlayer: MediaPlayer? = null

    /**
     * Returns null once the remembered file has been deleted.
     */
    override suspend fun lastAudioPath(): String? = lastAudioPathBacking?.takeIf { File(it).exists() }

    override suspend fun play(audioData: ByteArray, contentType: String?): String? {
        val extension = extensionForContentType(contentType)
        // The name comes from the current millisecond, so two calls in the same millisecond share
        // a file and the later write replaces the earlier one.
        val file = File(audioDir, "tts_${System.currentTimeMillis()}.$extension")
        return withContext(Dispatchers.Main.immediate) {
            stopInternal()

            runCatching {
                audioDir.mkdirs()
                file.writeBytes(audioData)
                lastAudioData = audioData
                lastAudioPathBacking = file.absolutePath
                lastExtension = extension

                val player = MediaPlayer()
                player.setDataSource(file.absolutePath)
                player.setOnCompletionListener { mp ->
                    mp.release()
                    // The identity check stops a finished player from clearing the field after a
                    // newer player has replaced it.
                    if (mediaPlayer === mp) {
                        mediaPlayer = null
                    }
                }
                player.prepare()
                player.start()
                mediaPlayer = player
                file.absolutePath
            }.getOrElse {
                if (file.exists()) {
                    lastAudioData = audioData
                    lastAudioPathBacking = file.absolutePath
                    lastExtension = extension
                    file.absolutePath
                } else {
                    null
                }
            }
        }
    }

    override suspend fun stop() {
        withContext(Dispatchers.Main.immediate) {
            stopInternal()
        }
    }

    override suspend fun saveLastAudio(name: String?): String? = withContext(Dispatchers.IO) {
        val sourcePath = lastAudioPathBacking?.takeIf { File(it).exists() }
        // The extension is taken from the existing file and otherwise from the last played content
        // type.
        val extension = sourcePath?.let { File(it).extension }?.takeIf { it.isNotBlank() } ?: lastExtension
        val filename = sanitizeFileStem(name).ifBlank { "tts_${System.currentTimeMillis()}" }
        val target = File(audioDir, "$filename.$extension")
        when {
            sourcePath != null -> {
                // A copy leaves lastAudioPathBacking pointing at the original file.
                File(sourcePath).copyTo(target, overwrite = true)
                target.absolutePath
            }
            // This branch runs when the remembered file is gone but the bytes are still in memory,
            // and the rewritten file becomes the new last path.
            lastAudioData != null -> {
                target.writeBytes(lastAudioData!!)
                lastAudioPathBacking = target.absolutePath
                target.absolutePath
            }
            else -> null
        }
    }

    private fun stopInternal() {
        mediaPlayer?.run {
            // Errors from stop or release are swallowed, and the field is cleared either way.
            runCatching {
                stop()
                release()
            }
        }
        mediaPlayer = null
    }
}
