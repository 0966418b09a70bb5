/*
 * Implements the email tool. execute dispatches on the action argument. For compose, it builds a
 * mailto: URI from the optional fields and asks the IntentLauncher to open it. For read_recent, it
 * tries to open a mail app. Each branch turns the launcher's boolean result into a success or
 * error ToolResult.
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
 * Email composition tool that opens the device's email app via a mailto: URI
 * with the composer pre-filled.
 */
class EmailTool(
    private val launcher: IntentLauncher,
) : AndroidAgentTool {
    /**
     * Only action is required, so any of to, subject, body, cc or bcc may be absent.
     */
    override val definition = ToolDefinition(
        name = "email",
        description = "Compose emails or open the default mail app.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("compose", "read_recent")),
                "to" to ToolProperty("string", "Recipient email address"),
                "subject" to ToolProperty("string", "Email subject"),
                "body" to ToolProperty("string", "Email body"),
                "cc" to ToolProperty("string", "CC recipients"),
                "bcc" to ToolProperty("string", "BCC recipients"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(
        arguments: JsonObject,
        context: ToolExecutionContext,
    ): ToolResult {
        // A missing action becomes the empty string and falls through to the unknown-action error.
        return when (string(arguments, "action") ?: "") {
            "compose" -> compose(arguments)
            "read_recent" -> openInbox()
            else -> toolError("Unknown action. Valid actions: compose, read_recent")
        }
    }

    private fun compose(arguments: JsonObject): ToolResult {
        val to = string(arguments, "to") ?: ""
        // listOfNotNull drops absent fields before joining, so with only a subject, params is just
        // subject= plus the encoded text, with no stray ampersands.
        val params = listOfNotNull(
            string(arguments, "subject")?.let { "subject=${encode(it)}" },
            string(arguments, "body")?.let { "body=${encode(it)}" },
            string(arguments, "cc")?.let { "cc=${encode(it)}" },
            string(arguments, "bcc")?.let { "bcc=${encode(it)}" },
        ).joinToString("&")
        val uri = buildString {
            append("mailto:")
            append(encode(to))
            // The '?' is appended only when at least one header exists. With only a recipient, the
            // URI is mailto: followed by the encoded address.
            if (params.isNotBlank()) {
                append('?')
                append(params)
            }
        }
        return if (launcher.open(uri)) {
            // The recipient is echoed back as given, not in its encoded form.
            toolSuccess("Opening email composer" + if (to.isNotBlank()) " to: $to" else "")
        } else {
            toolError("Failed to open email composer. Make sure a mail app is installed.")
        }
    }

    private fun openInbox(): ToolResult {
        val opened = launcher.open("message://") || launcher.open("mailto:")
        return if (opened) {
            toolSuccess("Opening default mail app. Direct email reading is not available through the API.")
        } else {
            toolError("Failed to open a mail app.")
        }
    }
}
