/*
 * A closed set of content kinds a message can carry: text, images held inline or by path, audio,
 * video, canvas, files, and tool calls with their results. Because the interface is sealed, a
 * `when` over a block can cover every kind without an else branch.
 */
package com.garlalin.agent.android.core.model

sealed interface MessageContentBlock {
    data class Text(val text: String) : MessageContentBlock
    /**
     * Generated equals and hashCode compare ByteArray fields by identity, not by content; the same
     * holds for Video's thumbnailData.
     */
    data class Image(val data: ByteArray, val mimeType: String) : MessageContentBlock
    data class ImagePath(val path: String, val mimeType: String) : MessageContentBlock
    data class Audio(val path: String, val durationSeconds: Double, val transcription: String?) : MessageContentBlock
    data class Video(val path: String, val thumbnailData: ByteArray, val durationSeconds: Double) : MessageContentBlock
    data class Canvas(val content: String) : MessageContentBlock
    data class File(val name: String, val path: String, val size: Int) : MessageContentBlock
    data class ToolCall(val id: String, val name: String, val arguments: String) : MessageContentBlock
    data class ToolResult(val id: String, val content: String, val isError: Boolean) : MessageContentBlock
}
