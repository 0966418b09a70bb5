/*
 * Shows memory index statistics, or a centered spinner while `stats` is still null. With stats
 * present, it draws two rows of two `StatCard`s (memory, conversation, document and skill chunk
 * counts), a faint divider, and `InfoRow`s for total chunks, database size and last-indexed time.
 * An orange "indexing" indicator follows only when `isIndexing` is true. `isIndexing` has no
 * effect while `stats` is null.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.tools.formatBytes
import com.garlalin.agent.android.ui.Spacing

@Composable
internal fun MemoryDashboardViewContent(stats: MemoryStats?, isIndexing: Boolean) {
    if (stats != null) {
        // Stats grid
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            // `Modifier.weight(1f)` on both cards in the row splits the width left after the
            // `Spacing.md` gap equally between them, whatever their content.
            StatCard(Icons.Rounded.Psychology, MemoryPurple,
                stringResource(R.string.memory_label), stats.memoryChunks, Modifier.weight(1f))
            StatCard(Icons.Rounded.ChatBubble, ConversationBlue,
                stringResource(R.string.memory_conversation), stats.conversationChunks, Modifier.weight(1f))
        }
        // This row has only bottom padding, so the gap between the two card rows comes from the
        // first row's vertical `Spacing.sm`.
        Row(
            Modifier.fillMaxWidth().padding(horizontal = Spacing.lg).padding(bottom = Spacing.sm),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.Top,
        ) {
            StatCard(Icons.Rounded.Description, DocumentOrange,
                stringResource(R.string.memory_document), stats.documentChunks, Modifier.weight(1f))
            StatCard(Icons.Rounded.AutoStories, SkillGreen,
                stringResource(R.string.memory_skill), stats.skillChunks, Modifier.weight(1f))
        }
        // The outline colour at 30% alpha keeps the divider faint against the cards.
        HorizontalDivider(Modifier.padding(horizontal = Spacing.lg), color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f))
        // Info rows
        InfoRow(stringResource(R.string.memory_total_chunks), stats.totalChunks.toString())
        // The raw byte count goes through `formatBytes` for display rather than being shown as a
        // number.
        InfoRow(stringResource(R.string.memory_db_size), formatBytes(stats.dbSizeBytes))
        // When `lastIndexed` is null, the row is left out entirely instead of showing an empty
        // value.
        if (stats.lastIndexed != null) InfoRow(stringResource(R.string.memory_last_indexed), stats.lastIndexed)
        // Because this sits inside the non-null branch, an indexing run that starts before stats
        // load shows only the generic spinner below.
        if (isIndexing) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm),
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The 14dp spinner with a 2dp stroke keeps the indicator close to the `labelSmall`
                // text height.
                CircularProgressIndicator(Modifier.size(14.dp), color = DocumentOrange, strokeWidth = 2.dp)
                Text(stringResource(R.string.memory_indexing),
                    color = DocumentOrange, style = MaterialTheme.typography.labelSmall)
            }
        }
        Spacer(Modifier.height(Spacing.xs))
    } else {
        // This is the loading placeholder when `stats` is null: a 24dp spinner centered in an
        // `xl`-padded full-width box.
        Box(Modifier.fillMaxWidth().padding(Spacing.xl), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        }
    }
}
