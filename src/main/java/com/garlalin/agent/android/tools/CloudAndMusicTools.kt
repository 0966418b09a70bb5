/*
 * Supplies stateless helpers for timestamps, durations and byte sizes, audio-extension lookup, and
 * a binary-content guess for raw bytes.
 */
package com.garlalin.agent.android.tools

import java.text.SimpleDateFormat
import java.util.Locale

internal val TEXT_DATE_FORMAT = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

internal val AUDIO_EXTENSIONS = setOf("mp3", "wav", "ogg", "m4a", "aac", "flac", "opus")

/**
 * For a positive mod the result falls in 0 until mod: -1 floorMod 5 gives r = -1, which is
 * returned as 4. A mod of 0 returns the value unchanged.
 */
internal infix fun Int.floorMod(mod: Int): Int {
    if (mod == 0) return this
    val r = this % mod
    return if (r < 0) r + mod else r
}

internal fun formatDuration(seconds: Double): String {
    // Fractions are truncated and negatives clamp to zero, so 125.9 becomes 2:05.
    val s = seconds.toInt().coerceAtLeast(0)
    return String.format(Locale.US, "%d:%02d", s / 60, s % 60)
}

// Binary when at least a quarter of the bytes are neither printable ASCII nor tab/LF/CR.
internal fun ByteArray.looksBinary(): Boolean {
    val bytes = this
    if (bytes.isEmpty()) {
        return false
    }
    var controlCount = 0
    bytes.forEach { byte ->
        val value = byte.toInt() and 0xFF
        val isAllowedControl = value == 0x09 || value == 0x0A || value == 0x0D
        val isPrintable = value in 0x20..0x7E
        if (!isAllowedControl && !isPrintable) {
            controlCount++
        }
    }
    // For 100 bytes, 25 disallowed bytes count as binary but 24 do not.
    return controlCount * 4 >= bytes.size
}

internal fun Long.formatBytes(): String {
    val bytes = this
    return when {
        bytes < 1024 -> "$bytes B"
        // KB values are truncated, so 1536 gives 1 KB. From 1048576 upward the output switches to
        // one-decimal MB.
        bytes < 1024 * 1024 -> "${bytes / 1024} KB"
        else -> String.format(Locale.US, "%.1f MB", bytes / 1024.0 / 1024.0)
    }
}
