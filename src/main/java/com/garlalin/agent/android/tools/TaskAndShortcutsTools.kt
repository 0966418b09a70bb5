/*
 * Helpers that turn task records and comma-separated tag text into text for tool output. parseTags
 * splits raw tag input. formatTask renders a detailed multi-line view with localized date-times,
 * and formatTaskCompact a three- or four-line view with only the creation date. Both formatters
 * use the device's default time zone and locale, so the same task can print differently on
 * different devices.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.ProjectTaskEntry
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

private const val MAX_PROJECT_TASKS = 200

/**
 * Null input gives an empty list. " a, ,b " gives [a, b], because blank pieces are dropped after
 * trimming. Duplicates are kept.
 */
internal fun parseTags(value: String?): List<String> =
    value
        ?.split(',')
        ?.map { it.trim() }
        ?.filter { it.isNotEmpty() }
        ?: emptyList()

/**
 * The header shows only the first six characters of the ID; the full ID goes on the last line,
 * which ends without a newline. Optional lines appear only for a non-blank description, non-empty
 * tags, and non-null notes or assignee.
 */
internal fun formatTask(task: ProjectTaskEntry): String {
    val formatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
    val builder = StringBuilder()
    builder.appendLine("#${task.id.take(6)} [${task.priority.rawValue.uppercase(Locale.ROOT)}] ${task.title}")
    // Underscores become spaces, so a raw value like "a_b" prints as "a b".
    builder.appendLine("  Status: ${task.status.rawValue.replace('_', ' ')}")
    builder.appendLine("  Priority: ${task.priority.rawValue}")
    builder.appendLine("  Created: ${formatter.format(task.createdInstant())}")
    builder.appendLine("  Updated: ${formatter.format(task.updatedInstant())}")
    if (task.description.isNotBlank()) {
        builder.appendLine("  Description: ${task.description}")
    }
    if (task.tags.isNotEmpty()) {
        builder.appendLine("  Tags: ${task.tags.joinToString(", ")}")
    }
    task.notes?.let { builder.appendLine("  Notes: $it") }
    task.assignedAgent?.let { builder.appendLine("  Assigned: $it") }
    builder.append("  Full ID: ${task.id}")
    return builder.toString()
}

internal fun formatTaskCompact(task: ProjectTaskEntry): String {
    val formatter = DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT)
        .withZone(ZoneId.systemDefault())
    val builder = StringBuilder()
    builder.appendLine("[${task.priority.rawValue.uppercase(Locale.ROOT)}] ${task.title}")
    builder.appendLine(
        "  Status: ${task.status.rawValue.replace('_', ' ')} | Created: ${formatter.format(task.createdInstant())}",
    )
    if (task.tags.isNotEmpty()) {
        builder.appendLine("  Tags: ${task.tags.joinToString(", ")}")
    }
    builder.append("  ID: ${task.id}")
    return builder.toString()
}
