package com.garlalin.agent.android.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Circle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.HourglassBottom
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.ui.Spacing

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TodoProgressSheet(
    items: List<TodoItem>,
    title: String = "Task Progress",
    onDismiss: () -> Unit,
) {
    // Only DONE counts as completed, while FAILED and PENDING items still count toward the total,
    // so 2 done, 1 failed and 1 pending gives 2 of 4 and a progress of 0.5.
    val completed = items.count { it.status == TodoStatus.DONE }
    val total = items.size
    // Without this guard an empty list would divide 0f by 0 and produce NaN, so the bar shows an
    // empty track and the text reads "0 of 0 completed".
    val progress = if (total > 0) completed.toFloat() / total else 0f

    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = Color(0xFF1C1C1E),
    ) {
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )

            Spacer(modifier = Modifier.height(Spacing.sm))
            Text(
                text = "$completed of $total completed",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(modifier = Modifier.height(Spacing.md))

            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = Color(0xFF22C55E),
                trackColor = Color(0xFF2C2C2E),
            )

            Spacer(modifier = Modifier.height(Spacing.lg))

            LazyColumn(
                verticalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Keying rows by id keeps each row's identity when the list is reordered or
                // changes; LazyColumn rejects duplicate keys, so ids must be unique within items.
                items(items, key = { it.id }) { item ->
                    TodoRow(item)
                }
            }

            Spacer(modifier = Modifier.height(Spacing.xxl))
        }
    }
}

@Composable
private fun TodoRow(item: TodoItem) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(vertical = Spacing.xs),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(Spacing.md),
    ) {
        val (icon, tint) =
            when (item.status) {
                TodoStatus.DONE ->
                    Icons.Rounded.CheckCircle to Color(0xFF22C55E)
                TodoStatus.IN_PROGRESS ->
                    Icons.Rounded.HourglassBottom to Color(0xFF3B82F6)
                TodoStatus.FAILED ->
                    Icons.Rounded.Error to Color(0xFFEF4444)
                TodoStatus.PENDING ->
                    Icons.Rounded.Circle to Color(0xFF6B7280)
            }

        // With a null contentDescription, accessibility services skip the icon and read only the
        // row's text.
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = tint,
        )

        // Only DONE rows are dimmed to onSurfaceVariant and struck through; FAILED, IN_PROGRESS
        // and PENDING rows keep the normal onSurface color and differ only by icon.
        Text(
            text = item.text,
            color =
                if (item.status == TodoStatus.DONE) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    MaterialTheme.colorScheme.onSurface
                },
            textDecoration = if (item.status == TodoStatus.DONE) TextDecoration.LineThrough else null,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
