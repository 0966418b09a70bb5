/*
 * Sends the bytes of a conversation image or a local file to the first online paired mesh peer and
 * reports what was sent. execute checks pairing, resolves the source bytes, enforces the size cap,
 * appends a filename when the destination ends in "/", base64-encodes the bytes, then chooses a
 * transfer path from the peer's device type. Desktop-like peers get two RPCs, a staged temp-file
 * write followed by a shell decode, while other peers get one file_manager write. The returned
 * result carries the bytes as an image or as a file attachment.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshGateway
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.io.File
import java.util.Base64
import java.util.UUID

/**
 * Byte limit checked against file length before reading and against the byte array after
 * resolving; messages divide by 1_000_000, so this limit prints as 3.5 MB.
 */
private const val MAX_MESH_TRANSFER_BYTES = 3_500_000

class MeshTransferTool(
    private val meshGateway: MeshGateway,
    private val repositoryProvider: () -> ConversationRepository
) : AndroidAgentTool {
    override val definition: ToolDefinition = ToolDefinition(
        name = "mesh_transfer",
        description = "Transfer a local file or conversation image to a paired mesh peer.",
        parameters = ToolParameters(
            properties = mapOf(
                "source" to ToolProperty("string", "What to send: user_image, last_image, or a local file path."),
                "destination" to ToolProperty("string", "Destination path on the peer device."),
                "filename" to ToolProperty("string", "Optional filename when destination is a directory.")
            ),
            required = listOf("source", "destination")
        )
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        if (!meshGateway.snapshot().isPaired) return toolError("No paired device. Pair via Device Mesh first.")
        // When several peers are online, only the first one in the snapshot's list receives the
        // file.
        val peer = meshGateway.snapshot().onlinePeers.firstOrNull() ?: return toolError("All peer devices are currently offline.")
        val source = arguments.string("source") ?: return toolError("Missing source.")
        var destination = arguments.string("destination") ?: return toolError("Missing destination.")
        // "user_image" and "last_image" are reserved words; any other source string is treated as
        // a local path.
        val fileData = when (source) {
            "user_image" -> resolveUserImage(context.conversationId) ?: return toolError("No user-attached image found in this conversation.")
            "last_image" -> resolveLastImage(context.conversationId) ?: return toolError("No image found in the current conversation.")
            else -> {
                val file = File(source).takeIf { it.exists() } ?: return toolError("Local file not found: $source")
                // Length is checked before readBytes so oversized files are never loaded; a
                // 4_200_000 byte file reports "4.2 MB".
                if (file.length() > MAX_MESH_TRANSFER_BYTES) return toolError("File too large for mesh transfer (${"%.1f".format(file.length() / 1_000_000.0)} MB). Maximum is 3.5 MB.")
                file.readBytes()
            }
        }
        // Needed for conversation images, which skip the pre-read length check above.
        if (fileData.size > MAX_MESH_TRANSFER_BYTES) {
            val sizeMb = "%.1f".format(fileData.size / 1_000_000.0)
            return toolError("File too large for mesh transfer (${sizeMb} MB). Maximum is 3.5 MB.")
        }
        if (destination.endsWith("/")) {
            // An explicit filename wins, then a timestamped .jpg for conversation images, then the
            // source file's own name; "/home/u/" with source "/sdcard/a.txt" becomes
            // "/home/u/a.txt". The filename argument is ignored when the destination does not end
            // in "/".
            val filename = arguments.string("filename") ?: if (source == "user_image" || source == "last_image") "transfer_${System.currentTimeMillis()}.jpg" else File(source).name
            destination += filename
        }
        // Base64 grows the payload by about 4/3, so a 3_500_000 byte file becomes roughly
        // 4_666_668 characters.
        val base64 = Base64.getEncoder().encodeToString(fileData)
        val response = if (peer.deviceType.isDesktopLike) {
            transferToDesktopPeer(peer.deviceId, peer.deviceType, destination, base64)
        } else {
            transferToMobilePeer(peer.deviceId, destination, base64)
        }
        if (response.isError) return ToolResult("Transfer failed: ${response.content}", isError = true)
        val message = "Transferred ${formatBytes(fileData.size.toLong())} to ${peer.deviceName}:$destination"
        // Image status comes from the reserved source words or from the path's extension.
        val isImage = source == "user_image" || source == "last_image" || looksLikeImagePath(source)
        if (isImage) return ToolResult(message, false, images = listOf(fileData))
        val peerFilename = File(destination).name
        // The attachment name is the last segment of the peer destination; the local path is kept
        // as-is when absolute, otherwise File.path normalizes it.
        return ToolResult(message, false, files = listOf(FileAttachment(peerFilename, source.takeIf { it.startsWith("/") } ?: File(source).path, fileData.size.toLong())))
    }

    // Stages the base64 payload in a temp file on the peer, then decodes it into place with a shell command.
    private suspend fun transferToDesktopPeer(targetDeviceId: String, peerType: MeshDeviceType, destination: String, base64Content: String): ToolResult {
        // Eight characters of a random UUID keep concurrent transfers from likely sharing a temp
        // name.
        val tmp = "mesh_transfer_${UUID.randomUUID().toString().take(8)}.b64"
        val tmpPath = if (peerType == MeshDeviceType.WINDOWS) "C:\\Windows\\Temp\\$tmp" else "/tmp/$tmp"
        val stage = meshGateway.sendRpc("file", buildJsonObject {
            put("action", "write")
            put("path", tmpPath)
            put("content", base64Content)
        }, targetDeviceId)
        // If staging fails, the decode command is never sent.
        if (stage.isError) return ToolResult(stage.content, isError = true)
        val command = if (peerType == MeshDeviceType.WINDOWS) {
            // The destination sits inside double quotes on the cmd line, so quote, line-break and
            // NUL characters are refused; the generated temp path needs no such check.
            if (destination.any { it == '"' || it == '\r' || it == '\n' || it == '\u0000' }) {
                return toolError("Invalid destination path: $destination")
            }
            "certutil -decode \"$tmpPath\" \"$destination\" && del /f \"$tmpPath\""
        } else {
            // Tries the BSD -D flag first, then GNU -d; the temp file is removed only if decoding
            // and the redirect succeed.
            val quotedTmp = posixQuote(tmpPath)
            "(base64 -D < $quotedTmp || base64 -d < $quotedTmp) > ${posixQuote(destination)} && rm -f $quotedTmp"
        }
        // The peer's shell output and error flag are passed back unchanged.
        val write = meshGateway.sendRpc("bash", buildJsonObject { put("command", command) }, targetDeviceId)
        return ToolResult(write.content, isError = write.isError)
    }

    private suspend fun transferToMobilePeer(targetDeviceId: String, destination: String, base64Content: String): ToolResult {
        // The "base64" encoding field lets the peer decode, so no staging step is needed.
        val write = meshGateway.sendRpc("file_manager", buildJsonObject {
            put("action", "write")
            put("path", destination)
            put("content", base64Content)
            put("encoding", "base64")
        }, targetDeviceId)
        return ToolResult(write.content, isError = write.isError)
    }

    private fun resolveUserImage(conversationId: String?): ByteArray? {
        val repo = repositoryProvider()
        // Falls back to the first conversation in the snapshot when no id is given or the id is
        // not found.
        val conversation = conversationId?.let(repo::getConversation) ?: repo.snapshotConversations().firstOrNull()
        // Only the newest USER message is inspected, blocks from last to first; earlier user
        // messages are never searched, so an image-less latest message yields null.
        return conversation?.sortedMessages?.lastOrNull { it.role == MessageRole.USER }?.contentBlocks?.asReversed()?.firstNotNullOfOrNull {
            when (it) {
                is MessageContentBlock.Image -> it.data
                is MessageContentBlock.ImagePath -> File(it.path).takeIf(File::exists)?.readBytes()
                else -> null
            }
        }
    }

    private fun resolveLastImage(conversationId: String?): ByteArray? {
        val repo = repositoryProvider()
        val conversation = conversationId?.let(repo::getConversation) ?: repo.snapshotConversations().firstOrNull() ?: return null
        // Unlike resolveUserImage, this scans every message of any role, newest first, returning
        // the most recent image block found.
        return conversation.sortedMessages.asReversed().firstNotNullOfOrNull { message ->
            message.contentBlocks.asReversed().firstNotNullOfOrNull { block ->
                when (block) {
                    is MessageContentBlock.Image -> block.data
                    is MessageContentBlock.ImagePath -> File(block.path).takeIf(File::exists)?.readBytes()
                    else -> null
                }
            }
        }
    }

    /**
     * Wraps in single quotes and turns each ' into '\'' so it ends up as 'it'\''s'.
     */
    private fun posixQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"

    /**
     * Extension match is case-insensitive; a path without an extension is never an image.
     */
    private fun looksLikeImagePath(path: String): Boolean = File(path).extension.lowercase() in setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    /**
     * Uses decimal units: 1_500 gives "1.5 KB", 999 gives "999 B".
     */
    private fun formatBytes(bytes: Long): String = when {
        bytes >= 1_000_000 -> "%.1f MB".format(bytes / 1_000_000.0)
        bytes >= 1_000 -> "%.1f KB".format(bytes / 1_000.0)
        else -> "$bytes B"
    }
}
