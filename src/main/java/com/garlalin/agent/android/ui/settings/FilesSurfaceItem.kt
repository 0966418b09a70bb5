/*
 * Wraps the uploaded-files summary in a full-width rounded card that serves as one lazy-list item.
 * Each invocation builds a fresh FilesSummaryContent from the stored list and formatted size, then
 * draws it inside the surface.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.Spacing

internal class FilesSurfaceItem(
    private val files: List<UploadedFileUi>,
    private val totalSizeFormatted: String
) {
    // Content of the lazy list item; the item scope itself is not used.
    @Composable
    operator fun invoke(itemScope: LazyItemScope) {
        // The test tag lets UI tests find this card, and the padding insets it from the list
        // edges.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.md)
                .testTag("uploaded-files-screen"),
            shape = RoundedCornerShape(12.dp),
            color = Color(0xFF2C2C2E)
        ) {
            // Rebuilt on each recomposition, since it holds no state.
            FilesSummaryContent(files, totalSizeFormatted).invoke()
        }
    }
}
