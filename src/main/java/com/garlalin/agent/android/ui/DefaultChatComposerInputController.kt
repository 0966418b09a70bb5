/*
 * Implements the chat composer's input actions by passing each call to AppEnvironment, for image
 * capture, file import and voice recording. Results come back unchanged, except a stopped
 * recording, which is copied into the UI's own VoiceComposerCapture type.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.runtime.AppEnvironment

object DefaultChatComposerInputController : ChatComposerInputController {
    override suspend fun captureImage(useCamera: Boolean): Result<MessageContentBlock.ImagePath> =
        AppEnvironment.captureComposerImage(useCamera)

    override suspend fun importFiles(): Result<List<MessageContentBlock>> =
        AppEnvironment.importComposerFiles()

    override suspend fun startVoiceRecording(): Result<String> =
        AppEnvironment.startComposerVoiceRecording()

    /**
     * Only a success is mapped; a failure keeps its exception and skips the copy.
     */
    override suspend fun stopVoiceRecording(): Result<VoiceComposerCapture> =
        AppEnvironment.stopComposerVoiceRecording().map { capture ->
            VoiceComposerCapture(
                audio = capture.audio,
                suggestedText = capture.suggestedText,
                statusMessage = capture.statusMessage,
            )
        }

    override suspend fun cancelVoiceRecording(): Result<Unit> =
        AppEnvironment.cancelComposerVoiceRecording()
}
