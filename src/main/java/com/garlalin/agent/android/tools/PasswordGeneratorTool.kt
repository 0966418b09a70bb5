/*
 * Generates 1 to 10 random passwords from a character set assembled from the argument flags and
 * returns them joined by newlines. Length and count are defaulted and clamped first, then the
 * flags decide which character groups go into the set. Every character is drawn independently from
 * one SecureRandom held by the tool instance.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject
import java.security.SecureRandom

class PasswordGeneratorTool : AndroidAgentTool {
    override val definition: ToolDefinition = ToolDefinition(
        name = "password_gen",
        description = "Generate secure random passwords with configurable length and character sets.",
        parameters = ToolParameters(properties = mapOf(
            "length" to ToolProperty("number", "Password length"),
            "count" to ToolProperty("number", "Number of passwords"),
            "include_symbols" to ToolProperty("string", "Include symbols: true/false"),
            "include_numbers" to ToolProperty("string", "Include numbers: true/false"),
            "exclude_ambiguous" to ToolProperty("string", "Exclude ambiguous chars")
        ))
    )

    private val secureRandom = SecureRandom()

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing length defaults to 16, and values are clamped, so 200 becomes 128 and 2
        // becomes 4.
        val length = (arguments.int("length") ?: 16).coerceIn(4, 128)
        val count = (arguments.int("count") ?: 1).coerceIn(1, 10)
        // Symbols and numbers stay on unless the argument is exactly "false"; exclude_ambiguous is
        // off unless it is exactly "true".
        val includeSymbols = arguments.string("include_symbols") != "false"
        val includeNumbers = arguments.string("include_numbers") != "false"
        val excludeAmbiguous = arguments.string("exclude_ambiguous") == "true"

        var charset = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
        // Removing I, l and O leaves 49 letters; the digit set below likewise drops 0 and 1.
        if (excludeAmbiguous) charset = charset.replace("[IlO]".toRegex(), "")
        if (includeNumbers) charset += if (excludeAmbiguous) "23456789" else "0123456789"
        // With every group enabled the set has 52 + 10 + 13 = 75 characters. With ambiguous
        // characters excluded it has 49 + 8 + 13 = 70.
        if (includeSymbols) charset += "!@#$%^&*-_=+?"

        // Each position is an independent uniform pick via nextInt(bound), so no group is
        // guaranteed to appear in a given password.
        val passwords = (0 until count).map {
            (0 until length).map { charset[secureRandom.nextInt(charset.length)] }.joinToString("")
        }

        return toolSuccess(passwords.joinToString("\n"))
    }
}
