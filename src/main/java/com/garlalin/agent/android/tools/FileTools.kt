package com.garlalin.agent.android.tools

import java.util.Locale

/** Maximum number of bytes read from a file. */
private const val MAX_READ_SIZE: Long = 1024 * 1024 // 1 MB

/** Renders a byte count as a short human readable string, e.g. 1536 -> "1.5 KB". */
internal fun formatBytes(bytes: Long): String {
    if (bytes <= 0) return "0 B"
    val units = listOf("B", "KB", "MB", "GB")
    var value = bytes.toDouble()
    var unit = 0
    // Stops dividing at GB, so larger sizes stay in GB, e.g. 2 TB renders as "2048.0 GB".
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit += 1
    }
    // Whole bytes print without a decimal; 1536 gives 1536/1024 = 1.5 and renders "1.5 KB".
    return if (unit == 0) {
        String.format(Locale.US, "%.0f %s", value, units[unit])
    } else {
        String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}
