/*
 * Draws three equal-width tonal buttons for choosing a conversation memory mode. A click writes
 * the chosen key ("full", "standard" or "isolated") into the MutableState the caller passes in.
 * Each button compares that state with its own key during composition, so a click recomposes the
 * row and moves the highlight. The selected button is marked by a tinted container and by the bold
 * label from ConversationMemoryModeLabel.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.theme.AgentTokens

@Composable
fun ConversationMemoryModeRow(memoryMode: MutableState<String>) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each pair links a stored key to its localized label. The key, not the label, is compared
        // and written, and it also forms the test tag, such as "conversation-memory-standard".
        listOf(
            "full" to stringResource(R.string.chat_settings_full),
            "standard" to stringResource(R.string.chat_settings_standard),
            "isolated" to stringResource(R.string.chat_settings_isolated),
        ).forEach { (value, modeLabel) ->
            val selected = memoryMode.value == value
            // weight(1f) gives the three buttons equal shares of the row width left over after the
            // two 8 dp gaps.
            FilledTonalButton(
                onClick = { memoryMode.value = value },
                modifier = Modifier
                    .weight(1f)
                    .testTag("conversation-memory-$value"),
                colors = if (selected) {
                    // The selected button keeps the default tonal colors except for its container,
                    // which uses the accent start color at 20% alpha.
                    ButtonDefaults.filledTonalButtonColors(
                        containerColor = AgentTokens.accentStart.copy(alpha = 0.20f),
                    )
                } else {
                    ButtonDefaults.filledTonalButtonColors()
                },
                content = {
                    ConversationMemoryModeLabel(
                        selected = selected,
                        label = modeLabel,
                    )
                },
            )
        }
    }
}
