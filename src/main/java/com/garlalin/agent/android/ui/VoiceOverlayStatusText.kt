/*
 * Shows the voice overlay's status label, which comes from the shared overlay state, as padded
 * Material text in the onPrimary color. The text carries the "voice-overlay-status" tag so UI
 * tests can find it.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

@Composable
internal fun VoiceOverlayStatusText(state: MutableState<VoiceOverlayState>) {
    val label = voiceOverlayStatusLabel(state)
    Text(
        text = label,
        modifier = Modifier
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("voice-overlay-status"),
        color = MaterialTheme.colorScheme.onPrimary,
        style = MaterialTheme.typography.labelLarge,
    )
}
