/*
 * Cancels the voice overlay. While recording, it sets the busy flag during the cancel callback. It
 * then dismisses the overlay whatever that callback's Result holds.
 */
package com.garlalin.agent.android.ui

import androidx.compose.runtime.MutableState

internal suspend fun runVoiceOverlayCancel(
    onCancelVoiceInput: suspend () -> Result<Unit>,
    onDismiss: () -> Unit,
    state: MutableState<VoiceOverlayState>,
    isBusy: MutableState<Boolean>,
) {
    if (voiceOverlayState(state) == VoiceOverlayState.RECORDING) {
        setVoiceOverlayBusy(isBusy, true)
        onCancelVoiceInput()
        setVoiceOverlayBusy(isBusy, false)
    }
    onDismiss()
}
