/*
 * Lets the agent render a native UI from an A2UI spec. execute takes the JSON spec string and
 * checks it by parsing it with A2UiParser and counting its nodes. It then returns a successful
 * ToolResult that carries the raw spec in its canvas field. Any exception from parsing or counting
 * becomes an error result that includes the exception message and a minimal valid spec example.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.a2ui.A2UiParser
import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import kotlinx.serialization.json.JsonObject

class RenderUiTool : AndroidAgentTool {
    override val definition: ToolDefinition =
        ToolDefinition(
            name = "render_ui",
            description = "Render a native Compose interface from an A2UI JSON specification. Android supports inline rendering, full-screen canvas expansion, and persistent panel presentation inside chat today.",
            parameters =
                ToolParameters(
                    properties =
                        mapOf(
                            "spec" to ToolProperty("string", "JSON string containing the A2UI node tree specification."),
                            "display_mode" to ToolProperty("string", "Display mode: inline, canvas, or panel.", listOf("inline", "canvas", "panel")),
                        ),
                    required = listOf("spec"),
                ),
        )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        val specJson = arguments.string("spec") ?: return toolError("Missing required parameter: spec")
        // display_mode defaults to inline. It is only echoed in the result text and is not checked
        // against the listed values.
        val displayMode = arguments.string("display_mode") ?: "inline"
        return runCatching {
            val node = A2UiParser.parse(specJson)
            val count = A2UiParser.countNodes(node)
            // The unmodified spec string, not the parsed node, is passed on as canvas, so parsing
            // here serves only for validation and the component count.
            ToolResult(
                content = "UI rendered successfully. Components: $count, display: $displayMode. Android renders the A2UI spec in chat, with full-screen canvas and persistent panel surfaces available in the Android chat shell.",
                isError = false,
                canvas = specJson,
            )
        }.getOrElse { error ->
            toolError(
                "Invalid A2UI spec: ${error.message ?: error}. " +
                    "Minimal valid example: {\"type\":\"vstack\",\"children\":[{\"type\":\"text\",\"props\":{\"content\":\"Hello\"}}]}",
            )
        }
    }
}
