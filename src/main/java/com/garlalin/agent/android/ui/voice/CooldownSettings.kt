/*
 * Shows the wake-word cooldown as a labelled slider and passes each change back through
 * onUpdateConfig. It keeps no state of its own: both the label and the slider position come from
 * config.cooldownSeconds, so the slider only moves once the caller passes the updated config back
 * in. Each drag event snaps the value to half a second, copies the config, runs normalized() on
 * the copy and hands the result upward.
 */
package com.garlalin.agent.android.ui.voice

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import com.garlalin.agent.android.state.WakeWordConfig
import com.garlalin.agent.android.ui.Spacing
import kotlin.math.roundToInt

/**
 * Detection cooldown slider (0.5 – 10.0 s, in half-second steps). A longer
 * cooldown keeps the agent from re-triggering while it is still speaking.
 */
@Composable
fun CooldownSettings(
    config: WakeWordConfig,
    onUpdateConfig: (WakeWordConfig) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md)) {
        // Formats to one decimal place using the default locale, so 3.0 shows as "3.0" and 2.5 as
        // "2.5".
        val seconds = "%.1f".format(config.cooldownSeconds)
        Text("Cooldown: ${seconds}s", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Spacing.sm))
        // The valueRange keeps the raw value within 0.5–10.0. Doubling, rounding and halving then
        // snap it to half seconds, e.g. 2.74 → 5.48 → 5 → 2.5.
        Slider(
            value = config.cooldownSeconds.toFloat(),
            onValueChange = {
                val rounded = (it * 2).roundToInt() / 2.0
                onUpdateConfig(config.copy(cooldownSeconds = rounded).normalized())
            },
            valueRange = 0.5f..10.0f,
            modifier = Modifier.testTag("wake-word-cooldown-slider")
        )
        Text(
            "A longer cooldown helps prevent the agent from re-triggering while it is still speaking back.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
