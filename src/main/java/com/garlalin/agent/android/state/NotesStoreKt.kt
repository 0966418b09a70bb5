@file:JvmName("NotesStoreKt")

package com.garlalin.agent.android.state

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle

/**
 * Shows updatedAt as a medium date and short time in the device zone. Falls back to the raw
 * updatedAt text if it cannot be parsed.
 */
fun NoteEntry.formatTimestamp(): String = runCatching {
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
        .format(updatedInstant())
}.getOrDefault(updatedAt)
