/*
 * Shows the wake-word detection sensitivity as a labelled slider and passes each change back
 * through onUpdateConfig. Nothing is held here: both the label and the slider position come from
 * config.sensitivity, so the slider only moves when the caller passes the updated config back in.
 * Each drag event rounds the value to one decimal, copies the config, calls normalized() on the
 * copy and hands the result upward.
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
 * Detection sensitivity slider (0.1 – 1.0). Higher values let the wake-word
 * detector fire in noisy environments at the cost of more false positives.
 */
@Composable
fun SensitivitySettings(
    config: WakeWordConfig,
    onUpdateConfig: (WakeWordConfig) -> Unit
) {
    Column(Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.md)) {
        // Shows the raw 0.1–1.0 value to one decimal place in the default locale, not as a
        // percentage, so 0.7 appears as "0.7".
        val pctLabel = "%.1f".format(config.sensitivity)
        Text("Detection sensitivity: $pctLabel", fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(Spacing.sm))
        // Values are rounded to tenths, e.g. 0.46 → 4.6 → 5 → 0.5. Within the 0.1–1.0 range the
        // stored setting can therefore take only ten distinct values.
        Slider(
            value = config.sensitivity.toFloat(),
            onValueChange = {
                val rounded = (it * 10).roundToInt() / 10.0
                onUpdateConfig(config.copy(sensitivity = rounded).normalized())
            },
            valueRange = 0.1f..1.0f,
            modifier = Modifier.testTag("wake-word-sensitivity-slider")
        )
        Text(
            "Higher sensitivity picks up speech in noisier rooms but may increase accidental activations.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
