/*
 * Renders the personalization settings: a free-text field for the system prompt, a stepper for max
 * tool iterations given the range 1 to 50, and a temperature slider. Each control reads its value
 * from localConfig and, on change, passes a copy of AgentConfig with one field replaced to update,
 * together with onConfigChange and localConfig, so every edit goes through that one helper.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.ui.HelpButton
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.theme.AgentTokens

/**
 * Takes the config both as observable state, read on each recomposition, and as a callback; the
 * two are always handed to update together rather than used separately.
 */
@Composable
internal fun PersonalizationInstructionsAndTuning(
    localConfig: MutableState<AgentConfig>,
    onConfigChange: (AgentConfig) -> Unit,
    
) {
    // Channels: Custom Instructions
    Column(modifier = Modifier.fillMaxWidth().padding(start = Spacing.lg, top = Spacing.md, end = Spacing.lg, bottom = 0.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text(
            text = stringResource(R.string.channels_custom_instructions),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
    // The shown text is localConfig.value.systemPrompt, not a separate local buffer; each
    // keystroke builds a new config with only systemPrompt replaced.
    MultiLineTextField(
        value = localConfig.value.systemPrompt,
        onValueChange = { newPrompt ->
            update(onConfigChange, localConfig) { it.copy(systemPrompt = newPrompt) }
        },
        hint = stringResource(R.string.persona_instructions_hint),
    )
    HorizontalDivider(color = AgentTokens.borderSubtle)

    // Agent Section — Temperature, Max Tool Iterations
    StepperRow("Max Tool Iterations: ${localConfig.value.maxToolIterations}", localConfig.value.maxToolIterations, 1..50, { newValue ->
        update(onConfigChange, localConfig) { it.copy(maxToolIterations = newValue) }
    }, tooltip = "Maximum number of tool calls the agent can make in a single turn before stopping. Higher values allow more complex multi-step tasks. Default: 25.")
    HorizontalDivider(color = AgentTokens.borderSubtle)
    // Temperature slider
    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
        // Formats with one decimal, so a stored 0.7 reads as Temperature: 0.7; the fixed 140 dp
        // width keeps the weighted slider from shifting as the label changes.
        Text("Temperature: ${String.format("%.1f", localConfig.value.temperature)}",
            style = MaterialTheme.typography.bodyLarge, modifier = Modifier.width(140.dp))
        val temp = localConfig.value.temperature
        // With range 0 to 2 and 19 steps the slider has 21 stops, 0.1 apart; rounding strips float
        // error, for example 0.70000005 times 10 rounds to 7, giving 0.7 as a Double.
        Slider(value = temp.toFloat(), onValueChange = { val v = (Math.round(it * 10.0) / 10.0); update(onConfigChange, localConfig) { it.copy(temperature = v) } },
            valueRange = 0f..2f, steps = 19, colors = SliderDefaults.colors(thumbColor = Orange, activeTrackColor = Orange, inactiveTrackColor = AgentTokens.borderSubtle), modifier = Modifier.weight(1f))
        HelpButton("Controls randomness in AI responses. Lower values (0.0\u20130.5) give more predictable, focused answers. Higher values (1.0\u20132.0) give more creative, varied responses. Default: 0.7.")
    }
}
