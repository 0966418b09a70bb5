/*
 * Draws a one-row summary of uploaded files: a folder icon beside a count line and a total-size
 * line. The size arrives already formatted, so this code only displays it, and FilesSurfaceItem
 * places it inside its card.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.Spacing

internal class FilesSummaryContent(
    private val files: List<UploadedFileUi>,
    private val totalSizeFormatted: String
) {
    @Composable
    operator fun invoke() {
        // The icon and the text column are centered vertically against each other.
        Row(
            modifier = Modifier.padding(Spacing.lg),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.md)
        ) {
            // A null contentDescription marks the icon as decorative for accessibility, and the
            // tint is a fixed color rather than a theme color.
            Icon(
                imageVector = Icons.Rounded.FolderOpen,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = Color(0xFFF97316)
            )
            Column {
                // Counts the list entries, so an empty list shows "0 files".
                Text(
                    text = "${files.size} files",
                    fontWeight = FontWeight.SemiBold
                )
                // The formatted size fills the argument of files_total_label and is shown smaller
                // and muted under the count.
                Text(
                    text = stringResource(R.string.files_total_label, totalSizeFormatted),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
