package com.garlalin.agent.android.ui

/**
 * 语音录制浮层的三段式状态。
 */
internal enum class VoiceOverlayState {
    /**
     * 空闲，尚未录音。
     */
    IDLE,

    /**
     * 正在录音。
     */
    RECORDING,

    /**
     * 录音结束，等待确认。
     */
    REVIEW,
}
