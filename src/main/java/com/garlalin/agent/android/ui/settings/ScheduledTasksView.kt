package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R
import com.garlalin.agent.android.state.ScheduledTaskEntry
import com.garlalin.agent.android.ui.SettingsGroup
import com.garlalin.agent.android.ui.Spacing
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Minute precision, with no seconds and no zone in the text.
 */
private val taskTimeFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")

/** A task schedule_task stored, as the scheduled-tasks screen shows it (next fire time in the device's zone). */
internal fun ScheduledTaskEntry.toUiItem(): ScheduledTaskUiItem {
    // The trigger time is converted in the device's current zone each time the entry is mapped, so
    // a zone change shows only after the list is mapped again. For example, 0 millis in a UTC zone
    // gives "1970-01-01 00:00". Schedule and nextFireAt both get this same string.
    val fireAt = Instant.ofEpochMilli(triggerAtEpochMillis).atZone(ZoneId.systemDefault()).format(taskTimeFormat)
    // The repeat is matched against the TaskRepeat entry names ignoring case, so a raw value
    // "daily" picks Daily. If no entry matches, first throws NoSuchElementException. isEnabled is
    // always true for mapped entries.
    return ScheduledTaskUiItem(
        id = id,
        name = title,
        schedule = fireAt,
        task = body,
        isEnabled = true,
        repeat = TaskRepeat.entries.first { it.name.equals(repeatInterval.rawValue, ignoreCase = true) },
        nextFireAt = fireAt,
        createdAt = createdAt,
    )
}

/** Scheduled tasks: each task's title, prompt, next fire time and repeat, with cancel for one task or all of them. */
@Composable
internal fun ScheduledTasksView(
    tasks: List<ScheduledTaskUiItem>,
    onCancel: (String) -> Unit,
    onCancelAll: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        if (tasks.isEmpty()) {
            Text(
                stringResource(R.string.tasks_no_tasks),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(Spacing.lg),
            )
            // This leaves only the Column lambda. An empty list shows the message alone, with no
            // group and no cancel-all row.
            return@Column
        }
        SettingsGroup {
            tasks.forEach { task ->
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm).testTag("scheduled-task"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 gives the text column the remaining width, so the cancel button
                    // keeps its natural size at the end of the row.
                    Column(Modifier.weight(1f)) {
                        Text(task.name, style = MaterialTheme.typography.bodyLarge)
                        Text(task.task, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Text(
                            "${stringResource(R.string.tasks_next_fire)}: ${task.nextFireAt}" + repeatLabel(task.repeat),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                    // Only the id is passed. This view never removes the row itself, so the caller
                    // must supply a new list.
                    TextButton(onClick = { onCancel(task.id) }) { Text(stringResource(R.string.cancel)) }
                }
            }
            DestructiveRow(title = stringResource(R.string.tasks_cancel_all), onClick = onCancelAll)
        }
    }
}

/**
 * The " · " separator belongs to the label, so a task that does not repeat adds nothing after its
 * time. The function is composable only because it reads string resources.
 */
@Composable
private fun repeatLabel(repeat: TaskRepeat): String = when (repeat) {
    TaskRepeat.Hourly -> " · " + stringResource(R.string.tasks_repeat_hourly)
    TaskRepeat.Daily -> " · " + stringResource(R.string.tasks_repeat_daily)
    TaskRepeat.Weekly -> " · " + stringResource(R.string.tasks_repeat_weekly)
    TaskRepeat.None -> ""
}
