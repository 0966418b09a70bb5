package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.MessageContentBlock

/**
 * 语音输入浮层的录音结果。
 *
 * 用来把最终音频与可选的识别文本一起交还给输入栏。
 *
 * @param audio 最终生成的音频结果块。
 * @param suggestedText 可选的语音识别文本预填。
 * @param statusMessage 可选的提示信息。
 */
data class VoiceComposerCapture(
    val audio: MessageContentBlock.Audio,
    val suggestedText: String? = null,
    val statusMessage: String? = null,
)
