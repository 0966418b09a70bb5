/*
 * Declares suspending chat composer inputs: file import, image capture, and voice recording start,
 * stop and cancel, each returning its outcome wrapped in Result.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.MessageContentBlock

interface ChatComposerInputController {
    suspend fun importFiles(): Result<List<MessageContentBlock>>
    suspend fun captureImage(useCamera: Boolean): Result<MessageContentBlock.ImagePath>
    suspend fun startVoiceRecording(): Result<String>
    suspend fun stopVoiceRecording(): Result<VoiceComposerCapture>
    suspend fun cancelVoiceRecording(): Result<Unit>
}
