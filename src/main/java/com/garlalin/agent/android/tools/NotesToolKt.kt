@file:JvmName("NotesToolKt")

package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.NoteEntry

internal fun NoteEntry.previewLine(): String {
    // Tags go in brackets after the title, e.g. "- Shopping [home, weekly]", or nothing when there
    // are none.
    val tagsBlock = if (tags.isEmpty()) "" else " [${tags.joinToString(", ")}]"
    return "- $title$tagsBlock"
}

internal fun NoteEntry.previewContent(limit: Int): String {
    // Newlines become spaces so a preview stays on one line.
    val compact = content.replace('\n', ' ')
    // Adds "..." only when text was cut: limit 5 turns "abcdefg" into "abcde...".
    return compact.take(limit) + if (compact.length > limit) "..." else ""
}
