/*
 * Draws one selectable model row for the picker and supplies the key that identifies a model
 * option in lists; the row reports taps through onSelect and leaves the selection state to the
 * caller.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.theme.AgentTokens

/** Key of a model option in lists: the provider and the model id. */
internal fun ConversationModelOption.modelKey(): String = "$provider/$id"

/** One row of the model picker; the current model is tinted with the accent colour. */
@Composable
internal fun ModelPickerItem(
    option: ConversationModelOption,
    onSelect: (ConversationModelOption) -> Unit,
    currentModelId: String,
) {
    // Selection compares id only, so options from different providers that share an id would all
    // show as selected.
    val selected = option.id == currentModelId
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onSelect(option) }
            .testTag("conversation-model-option-${option.id}"),
        shape = RoundedCornerShape(AgentTokens.radiusCard),
        color = if (selected) AgentTokens.accentStart.copy(alpha = 0.20f) else AgentTokens.surfaceCard,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(option.name, fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium)
            // The subtitle joins only the parts that apply, with " · " between them; e.g. a
            // contextWindow of 128000 with vision and tools reads provider · 128K · vision ·
            // tools, and a window of 0 or less is left out. Integer division floors, so 1500 shows
            // as 1K.
            Text(
                listOfNotNull(
                    option.provider,
                    "${option.contextWindow / 1000}K".takeIf { option.contextWindow > 0 },
                    "vision".takeIf { option.supportsVision },
                    "reasoning".takeIf { option.supportsReasoning },
                    "tools".takeIf { option.supportsToolCalls },
                ).joinToString(" · "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
