/*
 * Renders a chat message's media attachments in Compose. MediaAttachmentGrid lays image and video
 * blocks out as square cells, and MediaAttachmentRow draws one compact card for a voice note, file
 * or canvas block. Each grid cell delegates its picture to MediaThumbnail, which decodes the
 * block's bytes or file path once per block and falls back to a placeholder icon. Both entry
 * points pass the tapped block unchanged to the caller's onOpen, leaving what opening means to the
 * caller.
 */
package com.garlalin.agent.android.ui

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Image
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.ui.theme.AgentTokens

/**
 * Grid of a message's image and video blocks, [columns] per row; past [maxVisible] the last cell
 * shows how many more there are. A tap hands the block to [onOpen]; [footer] is drawn below.
 */
@Composable
fun MediaAttachmentGrid(
    isFromUser: Boolean,
    columns: Int,
    maxVisible: Int,
    blocks: List<MessageContentBlock>,
    onOpen: (MessageContentBlock) -> Unit,
    footer: @Composable () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Only the first maxVisible blocks get cells; e.g. 7 blocks with maxVisible 4 give 4 visible
    // blocks and hidden = 3.
    val visible = blocks.take(maxVisible)
    val hidden = blocks.size - visible.size
    Column(
        modifier = modifier.widthIn(max = 280.dp),
        horizontalAlignment = if (isFromUser) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // chunked needs a size of at least 1, hence the clamp; with columns 2, the 4 visible
        // blocks become rows [0,1] and [2,3].
        visible.chunked(columns.coerceAtLeast(1)).forEachIndexed { rowIndex, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                row.forEachIndexed { index, block ->
                    val isLast = rowIndex * columns + index == visible.lastIndex
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .aspectRatio(1f)
                            .clip(RoundedCornerShape(AgentTokens.radiusMd))
                            .clickable { onOpen(block) },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The thumbnail and the overlays after it are stacked in this centered
                        // Box, so "+N" and a video's play icon sit over the picture.
                        MediaThumbnail(block)
                        if (isLast && hidden > 0) {
                            Text("+$hidden", style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
                // Pads a short last row with weighted spacers so its cells keep the same width as
                // cells in full rows; e.g. 3 visible blocks in 2 columns leave one cell and one
                // spacer in the last row. A negative count repeats nothing.
                repeat(columns - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        footer()
    }
}

/** An image, or a video's thumbnail, filling its cell; a plain placeholder when it can't be decoded. */
@Composable
private fun MediaThumbnail(block: MessageContentBlock) {
    // Keyed on block, so decoding reruns only when a different block reaches this cell, not on
    // every recomposition.
    val bitmap: ImageBitmap? = remember(block) {
        // BitmapFactory returns null for data it can't decode, and runCatching turns any thrown
        // error into null too, so every failure ends in the placeholder; block types other than
        // the three listed also get the placeholder.
        runCatching {
            when (block) {
                is MessageContentBlock.ImagePath -> BitmapFactory.decodeFile(block.path)
                is MessageContentBlock.Image -> BitmapFactory.decodeByteArray(block.data, 0, block.data.size)
                is MessageContentBlock.Video -> BitmapFactory.decodeByteArray(block.thumbnailData, 0, block.thumbnailData.size)
                else -> null
            }?.asImageBitmap()
        }.getOrNull()
    }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxWidth().aspectRatio(1f))
    } else {
        Box(Modifier.fillMaxWidth().aspectRatio(1f).background(AgentTokens.surfaceCard), contentAlignment = Alignment.Center) {
            Icon(Icons.Rounded.Image, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
    // Drawn after the picture so it lands on top; a video with an undecodable thumbnail shows the
    // placeholder with the play icon over it.
    if (block is MessageContentBlock.Video) {
        Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.size(32.dp))
    }
}

/** One row for an audio (voice note) or file block; a tap hands the block to [onOpen]. */
@Composable
fun MediaAttachmentRow(block: MessageContentBlock, onOpen: (MessageContentBlock) -> Unit, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(AgentTokens.radiusMd))
            .background(AgentTokens.surfaceCard)
            .clickable { onOpen(block) }
            .padding(10.dp)
            .testTag("message-attachment"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any other block type draws nothing inside, leaving an empty clickable card.
        when (block) {
            is MessageContentBlock.Audio -> {
                Icon(Icons.Rounded.Mic, contentDescription = null, tint = AgentTokens.accentStart)
                Column {
                    // The duration is cut to a whole number of seconds by toInt(); the
                    // transcription line appears only when it is non-null and not blank.
                    Text("${stringResource(R.string.msg_voice_note)} · ${block.durationSeconds.toInt()}s", style = MaterialTheme.typography.labelMedium)
                    block.transcription?.takeIf { it.isNotBlank() }?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                }
            }
            is MessageContentBlock.File -> {
                Icon(Icons.Rounded.Description, contentDescription = null, tint = AgentTokens.accentStart)
                Column {
                    Text(block.name, style = MaterialTheme.typography.labelMedium)
                    // Integer division floors the size, so 1500 gives "1 KB" and anything under
                    // 1024 shows "0 KB".
                    Text("${block.size / 1024} KB", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            is MessageContentBlock.Canvas -> Text(block.content.take(200), fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
            else -> Unit
        }
    }
}
