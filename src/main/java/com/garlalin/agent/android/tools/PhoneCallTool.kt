/*
 * Gives the agent a phone_call tool. It trims the number, puts it into a tel: URI and asks the
 * intent launcher to open it. It then reports whether the launch worked.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject

/**
 * Opens the dialer with the number filled in through a tel: URI; the user places the call.
 */
class PhoneCallTool(
    private val intentLauncher: IntentLauncher,
) : AndroidAgentTool {
    override val definition = ToolDefinition(
        name = "phone_call",
        description = "Open the Android dialer to place a phone call.",
        parameters = ToolParameters(
            properties = mapOf(
                "number" to ToolProperty("string", "Phone number to call"),
            ),
            required = listOf("number"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing number, an empty one or one made only of whitespace is refused before anything
        // is launched.
        val number = string(arguments, "number")?.trim()?.takeIf { it.isNotEmpty() }
            ?: return toolError("Missing 'number' parameter")
        // The number passes through encode before it goes into the URI. The result messages show
        // the trimmed number as given, not the encoded form.
        return if (intentLauncher.open("tel:${encode(number)}")) {
            toolSuccess("Opening dialer for: $number")
        } else {
            toolError("Failed to open the dialer for: $number")
        }
    }
}
