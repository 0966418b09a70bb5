package com.garlalin.agent.android.runtime

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import com.garlalin.agent.android.core.llm.LlmService
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.document.ConversationPdfExporter
import com.garlalin.agent.android.tools.AudioRecordingBlob
import com.garlalin.agent.android.tools.ClipboardService
import com.garlalin.agent.android.tools.InMemoryClipboardService
import com.garlalin.agent.android.tools.NoOpShareService
import com.garlalin.agent.android.tools.ServerSttGateway
import com.garlalin.agent.android.tools.ShareService
import com.garlalin.agent.android.widget.AgentHomeWidgetUpdater
import java.io.File
import java.util.Base64
import java.util.Locale

object AppEnvironment {
    private lateinit var conversationPdfExporterBacking: ConversationPdfExporter
    private lateinit var providerFactoryBacking: AndroidProviderFactory
    private lateinit var serverSttGatewayBacking: ServerSttGateway
    private var applicationContextBacking: Context? = null
    private var clipboardServiceBacking: ClipboardService = InMemoryClipboardService()
    private var shareServiceBacking: ShareService = NoOpShareService()
    private var rootDirectoryBacking: File? = null

    @Volatile
    private var initialized: Boolean = false
    private const val DEFAULT_BATTERY_LEVEL: Double = -1.0

    fun refreshWidgets() {
        // Does nothing before an application context is set.
        applicationContextBacking?.let(AgentHomeWidgetUpdater::refresh)
    }

    fun copyTextToClipboard(text: String): Boolean {
        ensureInitialized()
        // Any exception from the clipboard write is reported as false rather than thrown.
        return runCatching {
            clipboardServiceBacking.write(text)
        }.isSuccess
    }

    fun shareText(text: String): Boolean {
        ensureInitialized()
        return shareServiceBacking.shareText(text)
    }

    fun shareFile(path: String): Boolean {
        ensureInitialized()
        return shareServiceBacking.shareFile(path)
    }

    suspend fun shareConversationPdf(conversation: Conversation): Result<String> {
        ensureInitialized()
        return runCatching {
            val export = conversationPdfExporterBacking.export(conversation)
            // A share sheet that fails to open turns the whole result into a failure, though the
            // exported file stays on disk.
            if (!shareServiceBacking.shareFile(export.absolutePath)) {
                error("Could not open the Android share sheet for ${export.name}.")
            }
            export.absolutePath
        }
    }

    fun shareMessageAttachment(block: MessageContentBlock): Boolean {
        ensureInitialized()
        return when (block) {
            is MessageContentBlock.File -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareFile) == true
            is MessageContentBlock.ImagePath -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareImage) == true
            is MessageContentBlock.Image -> persistInlineImage(block.data, block.mimeType)?.let(shareServiceBacking::shareImage) == true
            is MessageContentBlock.Audio -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareFile) == true
            is MessageContentBlock.Video -> resolveAttachmentPath(block.path)?.let(shareServiceBacking::shareFile) == true
            else -> false
        }
    }

    private fun ensureInitialized() {
        if (!initialized) {
            // Without an explicit initialize call, the JVM temp directory is used as the root, so
            // every public entry point works lazily.
            initialize(File(System.getProperty("java.io.tmpdir"), "agent-android"))
        }
    }

    private fun resolveAttachmentPath(path: String): String? {
        if (path.isBlank()) {
            return null
        }
        val root = rootDirectoryBacking ?: return null
        val direct = File(path)
        // An absolute path is only honoured when it exists and sits under the root directory;
        // otherwise it falls through to the relative lookup below.
        if (direct.isAbsolute && direct.exists() && isInsideDirectory(direct, root)) {
            return direct.absolutePath
        }
        // Relative paths are looked up in the root and its known media folders, first match wins.
        val candidates = listOf(
            File(root, path),
            File(root, "workspace/$path"),
            File(root, "Documents/$path"),
            File(root, "GeneratedMedia/$path"),
            File(root, "Recordings/$path"),
            File(root, "Channels/$path"),
        )
        // Each candidate must still canonicalize inside the root, so a relative path with ".."
        // that climbs out of it is rejected even if the file exists.
        return candidates.firstOrNull { it.exists() && isInsideDirectory(it, root) }?.absolutePath
    }

    private fun isInsideDirectory(file: File, base: File): Boolean =
        runCatching {
            // Canonical paths resolve symlinks and ".." before the prefix test; Path.startsWith
            // compares whole name elements, so "/data/rootX" does not count as inside
            // "/data/root". Any IO error counts as outside.
            file.canonicalFile.toPath().startsWith(base.canonicalFile.toPath())
        }.getOrDefault(false)

    private fun persistInlineImage(bytes: ByteArray, mimeType: String): String? {
        val root = rootDirectoryBacking ?: return null
        // Only png and webp are matched by MIME substring; every other type, gif included, is
        // written with a jpg extension.
        val extension = when {
            mimeType.contains("png", ignoreCase = true) -> "png"
            mimeType.contains("webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
        return runCatching {
            val outputDir = File(root, "GeneratedMedia/shared").apply { mkdirs() }
            // The millisecond timestamp names the file; two shares in the same millisecond with
            // the same extension overwrite one another.
            val outputFile = File(outputDir, "shared_${System.currentTimeMillis()}.$extension")
            outputFile.writeBytes(bytes)
            outputFile.absolutePath
        }.getOrNull()
    }

    private suspend fun buildComposerVoiceCapture(
        recording: AudioRecordingBlob,
        durationSeconds: Double,
    ): ComposerVoiceCapture {
        // An empty default locale language falls back to "en".
        val language = Locale.getDefault().language.takeIf(String::isNotBlank) ?: "en"
        // A failed transcription does not fail the capture; the audio is still attached and the
        // failure message goes into the status text.
        val transcription = runCatching {
            serverSttGatewayBacking.transcribe(
                audioBase64 = Base64.getEncoder().encodeToString(recording.bytes),
                language = language,
            ).trim()
        }
        // A blank transcript is treated like none, so suggestedText is either non-blank text or
        // null.
        val suggestedText = transcription.getOrNull()?.takeIf(String::isNotBlank)
        val statusMessage = when {
            suggestedText != null -> "Voice note transcribed and attached."
            transcription.isFailure -> "Voice note attached. Transcription unavailable: ${transcription.exceptionOrNull()?.message ?: "Unknown speech-to-text error."}"
            else -> "Voice note attached."
        }
        return ComposerVoiceCapture(
            audio = MessageContentBlock.Audio(
                path = recording.entry.path,
                durationSeconds = durationSeconds,
                transcription = suggestedText,
            ),
            suggestedText = suggestedText,
            statusMessage = statusMessage,
        )
    }

    private fun inferImageMimeType(path: String): String =
        when (path.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "png" -> "image/png"
            "webp" -> "image/webp"
            "gif" -> "image/gif"
            else -> "image/jpeg"
        }

    private fun readBatterySnapshot(context: Context): Pair<Double, Boolean>? {
        // Registering a null receiver for the sticky battery intent returns its last value without
        // subscribing; null means no snapshot is available.
        val intent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return null
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN)
        // The level is a fraction of the scale, not a percentage: level 45 with scale 50 gives
        // 0.9. A missing level or non-positive scale yields DEFAULT_BATTERY_LEVEL, -1.0.
        val batteryLevel = if (level >= 0 && scale > 0) level.toDouble() / scale.toDouble() else DEFAULT_BATTERY_LEVEL
        // A full battery is reported as charging along with one that is actively charging.
        val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL
        return batteryLevel to isCharging
    }

    private fun createResolvedLlmService(): LlmService {
        // With no active provider configured, the preview service stands in.
        return providerFactoryBacking.createActiveProvider() ?: PreviewLlmService()
    }

    data class ComposerVoiceCapture(
        val audio: MessageContentBlock.Audio,
        val suggestedText: String? = null,
        val statusMessage: String? = null,
    )
}
