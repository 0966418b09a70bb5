/*
 * Renders two compact chat cards for tool activity: ToolResultView shows a call's outcome with an
 * error or success status, and ToolCallView shows a call with an executing or idle marker. Both
 * look up the tool's category from its name through toolCategoryInfo and use its color for the
 * monospace tool name. Both trim their text previews by character count and by line limit. Neither
 * holds state, so each card is drawn entirely from its parameters on every recomposition.
 */
package com.garlalin.agent.android.ui.chat

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.Radius
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.Theme
import com.garlalin.agent.android.ui.toolCategoryInfo

/**
 * Tool result card with a status icon, the category-colored tool name and a content preview.
 */
@Composable
fun ToolResultView(
    toolName: String,
    content: String,
    isError: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only the category color is used from catInfo here, to tint the tool name.
    val catInfo = toolCategoryInfo(toolName)
    // The single isError flag drives the icon, its tint, the status label and the border, keeping
    // all four consistent: red for an error, green otherwise.
    val statusColor = if (isError) Color(0xFFEF4444) else Color(0xFF22C55E)
    val statusIcon = if (isError) Icons.Rounded.Error else Icons.Rounded.CheckCircle

    // On error the border switches from the subtle theme border to the error red at 30% alpha, so
    // a failed result is marked even before the icon is read.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Radius.md),
        color = Color(0xFF1C1C1E),
        border = BorderStroke(0.5.dp, if (isError) Color(0xFFEF4444).copy(alpha = 0.3f) else Theme.borderSubtle),
    ) {
        Column(
            modifier = Modifier.padding(horizontal = Spacing.lg, vertical = Spacing.md),
        ) {
            // Header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // contentDescription is null, so screen readers get the status only from the
                // "Error" or "Success" label further along the row.
                Icon(
                    imageVector = statusIcon,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = statusColor,
                )
                Text(
                    text = toolName,
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = FontFamily.Monospace,
                    color = catInfo.color,
                )
                // The weighted spacer takes the row's leftover width, pushing the status label to
                // the right edge; Modifier.weight is available because this call sits inside a
                // Row.
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = if (isError) "Error" else "Success",
                    style = MaterialTheme.typography.labelSmall,
                    color = statusColor,
                )
            }

            // Content preview
            if (content.isNotBlank()) {
                Spacer(modifier = Modifier.size(Spacing.sm))
                // The preview is capped twice: take(500) limits characters, and maxLines = 10
                // limits wrapped lines. A 2,000-character log therefore shows at most its first
                // 500 characters, and fewer if they wrap past ten lines. Blank content skips both
                // the spacer and the preview.
                val preview = content.take(500)
                Text(
                    text = preview,
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 10,
                )
            }
        }
    }
}

/**
 * Compact inline tool call indicator.
 */
@Composable
fun ToolCallView(
    toolName: String,
    arguments: String,
    isExecuting: Boolean,
    modifier: Modifier = Modifier,
) {
    // This is the same category lookup as in ToolResultView and is used only for the name color.
    val catInfo = toolCategoryInfo(toolName)

    // This uses the same card color at 60% alpha and a fixed subtle border, since this indicator
    // has no error state.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(Radius.md),
        color = Color(0xFF1C1C1E).copy(alpha = 0.6f),
        border = BorderStroke(0.5.dp, Theme.borderSubtle),
    ) {
        // The single row holds the emoji marker, then the tool name, then the optional arguments
        // preview.
        Row(
            modifier = Modifier.padding(Spacing.sm),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Icon
            Text(
                text = if (isExecuting) "⏳" else "🔧",
                style = MaterialTheme.typography.labelSmall,
            )
            // Tool name
            Text(
                text = toolName,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace,
                color = catInfo.color,
            )
            // Arguments preview
            if (arguments.isNotBlank()) {
                // Arguments are cut to 80 characters and to one line, so a long argument string
                // stays on the indicator's single row.
                Text(
                    text = arguments.take(80),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}
