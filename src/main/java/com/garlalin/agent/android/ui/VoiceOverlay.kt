/*
 * Runs a modal voice-note recorder that moves through IDLE, RECORDING and REVIEW. VoiceOverlay
 * keeps its state, busy flag, error, recording name and capture in remembered MutableState
 * holders. It hands those holders to the suspend runners runVoiceOverlayVoiceInput and
 * runVoiceOverlayCancel, which are launched in the composition's coroutine scope. The small
 * functions at the top read and write the holders, so code given them can drive the overlay
 * without Compose. The caller supplies start, stop and cancel as suspend functions returning
 * Result.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garlalin.agent.android.ui.theme.AgentTokens
import com.garlalin.agent.android.ui.voice.WaveformView
import kotlinx.coroutines.launch

/**
 * Each helper only reads or assigns .value; a write to a holder that is read during composition
 * recomposes the overlay.
 */
internal fun voiceOverlayBusy(isBusy: MutableState<Boolean>): Boolean = isBusy.value
internal fun voiceOverlayState(state: MutableState<VoiceOverlayState>): VoiceOverlayState = state.value
internal fun setVoiceOverlayBusy(isBusy: MutableState<Boolean>, value: Boolean) { isBusy.value = value }
internal fun setVoiceOverlayState(state: MutableState<VoiceOverlayState>, value: VoiceOverlayState) { state.value = value }
internal fun setVoiceOverlayError(errorMessage: MutableState<String?>, value: String?) { errorMessage.value = value }
internal fun setVoiceOverlayRecordingName(recordingName: MutableState<String?>, value: String?) { recordingName.value = value }
internal fun setVoiceOverlayCapture(capture: MutableState<VoiceComposerCapture?>, value: VoiceComposerCapture?) { capture.value = value }

/**
 * Exhaustive over the three states, as is the record button's label below, so adding a state means
 * updating both.
 */
internal fun voiceOverlayStatusLabel(state: MutableState<VoiceOverlayState>): String = when (state.value) {
    VoiceOverlayState.IDLE -> "Tap to record"
    VoiceOverlayState.RECORDING -> "Recording…"
    VoiceOverlayState.REVIEW -> "Voice note ready"
}

/**
 * Voice note overlay: record, stop into review, then hand the capture to the composer (onUseCapture)
 * or discard it. Dismissing while recording cancels the recording first.
 */
@Composable
internal fun VoiceOverlay(
    onStartVoiceInput: suspend () -> Result<String>,
    onStopVoiceInput: suspend () -> Result<VoiceComposerCapture>,
    onCancelVoiceInput: suspend () -> Result<Unit>,
    onUseCapture: (VoiceComposerCapture) -> Unit,
    onDismiss: () -> Unit,
) {
    // Launched work belongs to this scope, which Compose cancels when the overlay leaves
    // composition.
    val scope = rememberCoroutineScope()
    // All five holders are created once per overlay and survive recomposition, but they do not
    // survive the overlay being removed and shown again.
    val state = remember { mutableStateOf(VoiceOverlayState.IDLE) }
    val isBusy = remember { mutableStateOf(false) }
    val errorMessage = remember { mutableStateOf<String?>(null) }
    val recordingName = remember { mutableStateOf<String?>(null) }
    val capture = remember { mutableStateOf<VoiceComposerCapture?>(null) }
    // One cancel path serves both dismissal by outside tap or back press and the Cancel button; it
    // launches without checking isBusy.
    val cancel: () -> Unit = { scope.launch { runVoiceOverlayCancel(onCancelVoiceInput, onDismiss, state, isBusy) } }
    Dialog(onDismissRequest = cancel) {
        Surface(shape = RoundedCornerShape(AgentTokens.radiusCard), color = MaterialTheme.colorScheme.surface) {
            Column(
                modifier = Modifier.padding(20.dp).testTag("voice-overlay"),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(Modifier.background(AgentTokens.accentStart, RoundedCornerShape(50))) { VoiceOverlayStatusText(state) }
                if (state.value == VoiceOverlayState.RECORDING) {
                    // While recording, the waveform is drawn with a fixed amplitude of 0.6, not a
                    // measured level.
                    WaveformView(amplitude = 0.6f, modifier = Modifier.fillMaxWidth().height(48.dp))
                }
                recordingName.value?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                // A capture's suggestedText, when present, is shown for review before attaching.
                capture.value?.suggestedText?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                errorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TextButton(onClick = cancel, modifier = Modifier.testTag("voice-overlay-cancel")) { Text("Cancel") }
                    // A single button steps through the states, with its label chosen from
                    // state.value; it is disabled while isBusy is true.
                    Button(
                        onClick = { scope.launch { runVoiceOverlayVoiceInput(onStartVoiceInput, onStopVoiceInput, isBusy, errorMessage, state, recordingName, capture) } },
                        enabled = !isBusy.value,
                        modifier = Modifier.testTag("voice-overlay-record"),
                    ) {
                        Text(
                            when (state.value) {
                                VoiceOverlayState.IDLE -> "Record"
                                VoiceOverlayState.RECORDING -> "Stop"
                                VoiceOverlayState.REVIEW -> "Discard"
                            }
                        )
                    }
                    // Copied to a local so the non-null check smart-casts, and so the Attach
                    // lambda keeps the capture that was checked.
                    val reviewed = capture.value
                    // Attach appears only in REVIEW with a capture; tapping it hands that capture
                    // to onUseCapture and changes no overlay state here.
                    if (state.value == VoiceOverlayState.REVIEW && reviewed != null) {
                        Button(onClick = { onUseCapture(reviewed) }, modifier = Modifier.testTag("voice-overlay-use")) { Text("Attach") }
                    }
                }
            }
        }
    }
}
