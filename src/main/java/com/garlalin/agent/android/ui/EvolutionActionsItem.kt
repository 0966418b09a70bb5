/*
 * Shows two full-width stacked buttons, 8dp apart, inside a lazy list item: one starts an
 * evolution run through the caller's onRunNow callback, and the other opens history by setting the
 * shared showHistory state to true. The caller owns all run state. This composable only reads
 * isRunning and cycleStatus to decide the run button's enabled state and spinner. It never sets
 * showHistory back to false, so closing history depends on whoever observes that state.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.EvolutionCycleStatus

@Composable
private fun LazyItemScope.EvolutionActionsItem(
    onRunNow: () -> Unit,
    isRunning: Boolean,
    cycleStatus: EvolutionCycleStatus,
    showHistory: MutableState<Boolean>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The button is disabled while a run is in progress or while cycleStatus is ANALYZING. For
        // example, isRunning=false with ANALYZING still blocks a new start, and a disabled button
        // never calls onRunNow.
        Button(
            onClick = { onRunNow() },
            modifier = Modifier.fillMaxWidth(),
            enabled = !isRunning && cycleStatus != EvolutionCycleStatus.ANALYZING,
        ) {
            // The spinner and its 8dp spacer appear only when isRunning is true. The ANALYZING
            // case disables the button without showing a spinner.
            if (isRunning) {
                CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    color = Color.White,
                    strokeWidth = 2.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            Icon(Icons.Rounded.PlayArrow, contentDescription = null, modifier = Modifier.padding(end = 4.dp))
            Text(stringResource(R.string.evolution_run_now))
        }
        FilledTonalButton(
            onClick = { showHistory.value = true },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(stringResource(R.string.evolution_view_history)) }
    }
}
