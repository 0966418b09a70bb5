/*
 * Exposes a camera_stream agent tool that routes the action argument to start, stop or frame
 * analysis. Start normalizes the camera and fps values and records them through the session
 * service, and stop ends that session. analyze_frame reads the session snapshot and, only while it
 * reports streaming, takes a single on-demand capture. No frames are pulled continuously: each
 * analyze_frame call is one capture, returned as inline image bytes plus a file attachment for the
 * saved path.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.camera.CameraCaptureService
import com.garlalin.agent.android.core.tool.FileAttachment
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import java.io.File
import kotlinx.serialization.json.JsonObject

/**
 * Camera stream control tool.
 *
 * Manages a stream session state and adapts `analyze_frame` to on-demand
 * camera capture.
 */
class CameraStreamTool(
    private val captureService: CameraCaptureService,
    private val sessionService: CameraStreamSessionService,
) : AndroidAgentTool {

    override val definition = ToolDefinition(
        name = "camera_stream",
        description = "Start or stop an Android camera stream session and capture frames for analysis. Android adapts analyze_frame through on-demand capture.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    type = "string",
                    description = "Action to perform",
                    enum = listOf("start", "stop", "analyze_frame"),
                ),
                "camera" to ToolProperty(
                    type = "string",
                    description = "Camera to use (back or front)",
                    enum = listOf("back", "front"),
                ),
                "fps" to ToolProperty(
                    type = "number",
                    description = "Frames per second hint for the active stream session.",
                ),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes the empty string and falls to the error branch, whose message
        // interpolates the raw nullable lookup, so it reads "Unknown action: null".
        return when (arguments.string("action") ?: "") {
            "start" -> start(arguments)
            "stop" -> stop()
            "analyze_frame" -> analyzeFrame()
            else -> toolError("Unknown action: ${arguments.string("action")}. Use: start, stop, analyze_frame")
        }
    }

    private suspend fun start(arguments: JsonObject): ToolResult {
        // Only "front", in any letter case, selects the front camera; absent or unrecognized
        // values all become "back".
        val camera = arguments.string("camera")?.lowercase()?.takeIf { it == "front" } ?: "back"
        // fps is clamped to the range 0.2 to 30.0, so 60 becomes 30.0 and 0.05 becomes 0.2, and a
        // missing value defaults to 1.0.
        val fps = arguments.double("fps")?.coerceIn(0.2, 30.0) ?: 1.0
        // A null state from the session service is reported as an already-active stream, so a
        // second start fails until stop is called.
        val state = sessionService.start(camera = camera, fps = fps)
            ?: return toolError("Camera stream already active. Stop it first.")
        return ToolResult(content = "Camera stream started (${state.camera} camera, ${"%.1f".format(state.fps)} fps). Use analyze_frame to capture and analyze frames.", isError = false)
    }

    private suspend fun stop(): ToolResult {
        // The result is success whether or not a session was active.
        sessionService.stop()
        return ToolResult(content = "Camera stream stopped.", isError = false)
    }

    private suspend fun analyzeFrame(): ToolResult {
        val state = sessionService.snapshot()
        // Only the session flag gates capture; fps is not read here, so frames are taken only when
        // this action is called.
        if (!state.isStreaming) {
            return toolError("Camera stream not active. Start it first.")
        }

        val capture = captureService.capture(useCamera = true)
            ?: return toolError("No frame available yet. Camera capture was cancelled or unavailable.")
        // The attachment size is the length of the saved file on disk, separate from the in-memory
        // byte count used for sizeKb.
        val attachment = FileAttachment(
            name = File(capture.path).name,
            path = File(capture.path).absolutePath,
            size = File(capture.path).length(),
        )
        // Integer division floors and the result is raised to at least 1, so 500 bytes reports 1
        // KB and 2047 bytes also reports 1 KB.
        val sizeKb = (capture.bytes.size / 1024).coerceAtLeast(1)
        val message = buildString {
            append("Captured camera frame ($sizeKb KB) from the active ${state.camera} stream. ")
            append("Saved to ${capture.path}. ")
            append("Use the 'media' tool with action 'analyze' and path '${capture.path}' to examine it.")
        }

        return ToolResult(
            content = message,
            isError = false,
            images = listOf(capture.bytes),
            files = listOf(attachment),
        )
    }
}
