/*
 * Renders the wake-word settings as a flat run of sibling rows, fields and dividers with no
 * wrapping layout, so the caller's layout stacks them. Each control reads the same config
 * snapshot. Every edit copies that snapshot, changes one field, runs normalized() and passes the
 * result to onUpdateConfig. The screen changes only after the caller stores that result and
 * recomposes with it.
 */
package com.garlalin.agent.android.ui.voice

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.state.WakeWordConfig
import com.garlalin.agent.android.ui.CategoryIcon
import com.garlalin.agent.android.ui.Spacing

/**
 * Stateless wake-word settings: the enable switch and availability line, the phrase field and its
 * suggestions, then sensitivity and cooldown. Everything is read from config, and every change is
 * handed back through onUpdateConfig, leaving the caller to store the new config and recompose.
 */
@Composable
fun WakeWordSettingsContent(
    config: WakeWordConfig,
    onUpdateConfig: (WakeWordConfig) -> Unit,
    speechRecognitionAvailable: Boolean,
) {
    val enabled = config.isEnabled
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        // The weight lets the icon and text column take the width the Switch leaves over, so long
        // availability text wraps instead of pushing the Switch off the row.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            CategoryIcon(Icons.Rounded.Mic, Color(0xFFA855F7), 28.dp)
            Column {
                Text("Enable Wake Word")
                // Availability changes only this line of text; the Switch below stays interactive
                // whatever speechRecognitionAvailable is.
                Text(
                    if (speechRecognitionAvailable) {
                        "Speech recognition is available on this device."
                    } else {
                        "Speech recognition is unavailable right now."
                    },
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.testTag("wake-word-availability"),
                )
            }
        }
        Switch(
            checked = enabled,
            onCheckedChange = { newEnabled ->
                onUpdateConfig(config.copy(isEnabled = newEnabled).normalized())
            },
            modifier = Modifier.testTag("wake-word-toggle"),
        )
    }

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    // The field shows config.wakePhrase rather than local text state. Each keystroke therefore
    // reaches the screen only through the caller, and whatever normalized() changes in the phrase
    // appears as the user types.
    OutlinedTextField(
        value = config.wakePhrase,
        onValueChange = { phrase -> onUpdateConfig(config.copy(wakePhrase = phrase).normalized()) },
        label = { Text("Wake phrase") },
        placeholder = { Text(WakeWordConfig.DEFAULT_PHRASE) },
        singleLine = true,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.md)
            .testTag("wake-word-phrase-input"),
    )

    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

    // Tapping a suggestion replaces the whole phrase with that string. Because clickable comes
    // before padding, the padded area is part of the tap target.
    WakeWordConfig.suggestedPhrases.forEach { phrase ->
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onUpdateConfig(config.copy(wakePhrase = phrase).normalized()) }
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A row is marked only on exact string equality with config.wakePhrase. If the phrase
            // is one of the suggestions, that row is bold and checked. A typed phrase that matches
            // none leaves every row unmarked, and a difference in case or spacing alone also fails
            // to match.
            Text(
                text = "\"$phrase\"",
                fontWeight = if (phrase == config.wakePhrase) FontWeight.SemiBold else FontWeight.Normal,
            )
            if (phrase == config.wakePhrase) {
                Icon(
                    imageVector = Icons.Rounded.Check,
                    contentDescription = "Selected",
                    modifier = Modifier.size(20.dp),
                    tint = Color(0xFF3B82F6),
                )
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }

    // Sensitivity and cooldown receive the same config and callback, so their edits go through the
    // same store-and-recompose path as the controls above.
    SensitivitySettings(config = config, onUpdateConfig = onUpdateConfig)
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    CooldownSettings(config = config, onUpdateConfig = onUpdateConfig)
}
