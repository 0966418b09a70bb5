/*
 * Moves the voice overlay one step per call as a three-state cycle: IDLE starts recording,
 * RECORDING stops it and moves the capture to REVIEW, and REVIEW goes back to IDLE. Each start or
 * stop keeps the busy flag set while its callback is awaited. A failed stop falls back to IDLE
 * with an error message.
 */
package com.garlalin.agent.android.ui

import androidx.compose.runtime.MutableState

internal suspend fun runVoiceOverlayVoiceInput(
    onStartVoiceInput: suspend () -> Result<String>,
    onStopVoiceInput: suspend () -> Result<VoiceComposerCapture>,
    isBusy: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    state: MutableState<VoiceOverlayState>,
    recordingName: MutableState<String?>,
    capture: MutableState<VoiceComposerCapture?>,
) {
    // A call made while busy returns without clearing the error or changing state.
    if (voiceOverlayBusy(isBusy)) return
    setVoiceOverlayError(errorMessage, null)
    when (voiceOverlayState(state)) {
        VoiceOverlayState.IDLE -> {
            setVoiceOverlayBusy(isBusy, true)
            onStartVoiceInput()
                .onSuccess { name ->
                    setVoiceOverlayRecordingName(recordingName, name)
                    // Clears any earlier capture, so a new recording never shows old review
                    // content.
                    setVoiceOverlayCapture(capture, null)
                    setVoiceOverlayState(state, VoiceOverlayState.RECORDING)
                }
                .onFailure { error ->
                    setVoiceOverlayError(errorMessage, error.message ?: "Could not start voice input.")
                }
            setVoiceOverlayBusy(isBusy, false)
        }

        VoiceOverlayState.RECORDING -> {
            setVoiceOverlayBusy(isBusy, true)
            onStopVoiceInput()
                .onSuccess { result ->
                    setVoiceOverlayRecordingName(recordingName, null)
                    setVoiceOverlayCapture(capture, result)
                    setVoiceOverlayState(state, VoiceOverlayState.REVIEW)
                }
                .onFailure { error ->
                    setVoiceOverlayRecordingName(recordingName, null)
                    // On a failed stop, the recording is dropped and the overlay returns to IDLE
                    // instead of staying in RECORDING.
                    setVoiceOverlayState(state, VoiceOverlayState.IDLE)
                    setVoiceOverlayError(errorMessage, error.message ?: "Could not finish voice input.")
                }
            setVoiceOverlayBusy(isBusy, false)
        }

        // Discard the reviewed capture and go back to idle.
        VoiceOverlayState.REVIEW -> {
            setVoiceOverlayCapture(capture, null)
            setVoiceOverlayState(state, VoiceOverlayState.IDLE)
        }
    }
}
