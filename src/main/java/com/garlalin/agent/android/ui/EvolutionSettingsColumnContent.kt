/*
 * Shows a settings column for the evolution config: a row whose button opens a dropdown of cycle
 * intervals, then three switch rows for prompt, persona and tool auto-tuning, split by dividers.
 * Every control sends its change through updateEvolutionConfig, which writes a copied config into
 * the shared localConfig state and then passes it to onUpdateConfig. The switches read localConfig
 * while composing, so they recompose whenever it changes. Only the dropdown's open flag is held
 * inside the column itself.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.EvolutionConfig
import com.garlalin.agent.android.ui.theme.AgentTokens

internal class EvolutionSettingsColumnContent(
    private val localConfig: MutableState<EvolutionConfig>,
    private val onUpdateConfig: (EvolutionConfig) -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The remember keeps the flag across recompositions. It goes back to false when this
            // column leaves composition.
            var showIntervalPicker by remember { mutableStateOf(false) }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.evolution_cycle_interval))
                // The click only opens the menu. The DropdownMenu sits inside this button's
                // content, so picking an item or dismissing the menu is what closes it again.
                TextButton(onClick = { showIntervalPicker = true }) {
                    IntervalPickerDropdownScaffold(
                        showIntervalPicker = showIntervalPicker,
                        showIntervalPickerChanged = { v -> showIntervalPicker = v },
                        onPickIntervalHours = { hours ->
                            updateEvolutionConfig(onUpdateConfig, localConfig) { it.copy(cycleIntervalHours = hours) }
                            showIntervalPicker = false
                        },
                    )
                }
            }
            HorizontalDivider(color = AgentTokens.borderSubtle)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The weight lets the label take all width the switch leaves free, so a long label
                // wraps instead of pushing the switch off the row's end.
                Text(stringResource(R.string.evolution_auto_prompt), modifier = Modifier.weight(1f))
                // checked comes from localConfig rather than local state, so the switch shows
                // whatever config was last stored there.
                Switch(
                    checked = evolutionConfigOf(localConfig).autoTunePrompt,
                    onCheckedChange = { v ->
                        updateEvolutionConfig(onUpdateConfig, localConfig) { it.copy(autoTunePrompt = v) }
                    },
                )
            }
            HorizontalDivider(color = AgentTokens.borderSubtle)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.evolution_auto_persona), modifier = Modifier.weight(1f))
                Switch(
                    checked = evolutionConfigOf(localConfig).autoTunePersona,
                    onCheckedChange = { v ->
                        updateEvolutionConfig(onUpdateConfig, localConfig) { it.copy(autoTunePersona = v) }
                    },
                )
            }
            HorizontalDivider(color = AgentTokens.borderSubtle)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(R.string.evolution_auto_tools), modifier = Modifier.weight(1f))
                Switch(
                    checked = evolutionConfigOf(localConfig).autoCreateTools,
                    onCheckedChange = { v ->
                        updateEvolutionConfig(onUpdateConfig, localConfig) { it.copy(autoCreateTools = v) }
                    },
                )
            }
        }
    }
}

/** The interval choices of the cycle-interval picker, in hours. */
private val evolutionIntervalHours = listOf(6, 12, 24, 48, 168)

/**
 * This read happens during composition, so the calling composable is subscribed to localConfig and
 * recomposes when its value is replaced.
 */
private fun evolutionConfigOf(localConfig: MutableState<EvolutionConfig>): EvolutionConfig = localConfig.value

/**
 * Stores block's copy of the local config, then passes that same value to onUpdateConfig, so the
 * switches show the change before the caller sends a new config.
 */
private fun updateEvolutionConfig(
    onUpdateConfig: (EvolutionConfig) -> Unit,
    localConfig: MutableState<EvolutionConfig>,
    block: (EvolutionConfig) -> EvolutionConfig,
) {
    // The state is written before the callback, so onUpdateConfig receives the same copy the
    // switches now show. For example, with autoTunePrompt false, a toggle stores a copy with it
    // true and passes that copy on.
    localConfig.value = block(localConfig.value)
    onUpdateConfig(localConfig.value)
}

/** The picker button's text (the current interval) and its dropdown of interval choices. */
@Composable
private fun IntervalPickerDropdownScaffold(
    showIntervalPicker: Boolean,
    showIntervalPickerChanged: (Boolean) -> Unit,
    onPickIntervalHours: (Int) -> Unit,
) {
    Text(stringResource(R.string.evolution_interval))
    // A dismiss, such as a tap outside the menu, reports false through the callback, which clears
    // the flag held in the column.
    DropdownMenu(expanded = showIntervalPicker, onDismissRequest = { showIntervalPickerChanged(false) }) {
        // This builds one item per list entry, labelled "6h" through "168h" in list order. A tap
        // passes that entry's Int to onPickIntervalHours.
        evolutionIntervalHours.forEach { hours ->
            DropdownMenuItem(text = { Text("${hours}h") }, onClick = { onPickIntervalHours(hours) })
        }
    }
}
