package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import kotlinx.serialization.json.JsonObject

/**
 * Variables and history live only as long as this instance, so every execute call on the same tool
 * shares them.
 */
class CalculatorTool : AndroidAgentTool {
    private val variables = mutableMapOf<String, Double>()
    private val history = ArrayDeque<CalculationHistoryEntry>()

    override val definition = ToolDefinition(
        name = "calculator",
        description = "Perform mathematical calculations, unit conversions, and manage calculation variables/history.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    "string",
                    "Calculator action",
                    listOf("calculate", "convert", "store_variable", "list_variables", "history")
                ),
                "expression" to ToolProperty("string", "Math expression to evaluate, e.g. \"2 * (3 + 4)\" or \"sin(rad(45))\""),
                "value" to ToolProperty("number", "Numeric value for unit conversion or variable storage"),
                "from" to ToolProperty("string", "Source unit for conversion"),
                "to" to ToolProperty("string", "Target unit for conversion"),
                "variable_name" to ToolProperty("string", "Variable name for store_variable")
            ),
            required = listOf("action")
        )
    )

    /**
     * A missing action becomes the empty string and falls through to the unknown-action error.
     */
    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult =
        when (arguments.string("action").orEmpty()) {
            "calculate" -> calculate(arguments)
            "convert" -> convert(arguments)
            "store_variable" -> storeVariable(arguments)
            "list_variables" -> listVariables()
            "history" -> history()
            else -> toolError("Unknown action. Valid actions: calculate, convert, store_variable, list_variables, history")
        }

    private fun calculate(arguments: JsonObject): ToolResult {
        val expression = arguments.string("expression")?.trim().orEmpty()
        if (expression.isEmpty()) return toolError("Missing expression. Provide a mathematical expression to evaluate.")
        // Tokenizer and parser failures surface as thrown exceptions, so runCatching turns any of
        // them into a tool error instead of failing the call.
        return runCatching {
            val result = ExpressionParser(expression, variables).parse()
            val formatted = formatNumber(result)
            // Only successful evaluations reach history; an expression that throws is never
            // recorded.
            remember(expression, formatted)
            toolSuccess("$expression = $formatted")
        }.getOrElse { toolError("Calculation error: ${it.message ?: it}") }
    }

    private fun convert(arguments: JsonObject): ToolResult {
        val value = arguments.double("value") ?: return toolError("Missing or invalid \"value\" for conversion.")
        val from = arguments.string("from")?.trim().orEmpty()
        val to = arguments.string("to")?.trim().orEmpty()
        if (from.isEmpty() || to.isEmpty()) {
            return toolError("Both \"from\" and \"to\" units are required for conversion.")
        }

        // Temperature is tried first because it needs offsets, not a single factor, so it cannot
        // live in the factor table.
        val temperature = convertTemperature(value, from, to)
        if (temperature != null) {
            val formatted = formatNumber(temperature)
            val entry = "$value $from = $formatted $to"
            remember(entry, formatted)
            return toolSuccess(entry)
        }

        // The first category holding both units wins; a pair split across categories matches
        // nothing and reaches the error below.
        UNIT_CONVERSIONS.forEach { (category, units) ->
            val fromFactor = units[normalizeUnit(from)] ?: return@forEach
            val toFactor = units[normalizeUnit(to)] ?: return@forEach
            // Both factors are relative to the category base, e.g. 2 km to m is 2 * 1000 / 1 =
            // 2000.
            val result = (value * fromFactor) / toFactor
            val formatted = formatNumber(result)
            val entry = "$value $from = $formatted $to ($category)"
            remember(entry, formatted)
            return toolSuccess(entry)
        }

        return toolError("Cannot convert from \"$from\" to \"$to\". Units must be in the same category.")
    }

    private fun storeVariable(arguments: JsonObject): ToolResult {
        val name = arguments.string("variable_name")?.trim().orEmpty()
        // Checks come after both reads, so a missing name is reported before a missing value.
        val value = arguments.double("value")
        if (name.isEmpty()) return toolError("Missing variable_name.")
        if (value == null) return toolError("Missing value for store_variable.")
        // An existing name is overwritten without warning.
        variables[name] = value
        return toolSuccess("Stored variable $name = ${formatNumber(value)}")
    }

    private fun listVariables(): ToolResult {
        if (variables.isEmpty()) return toolSuccess("No stored variables.")
        return toolSuccess(buildString {
            appendLine("Stored variables:")
            variables.forEach { (name, value) -> appendLine("- $name = ${formatNumber(value)}") }
        }.trimEnd())
    }

    private fun history(): ToolResult {
        if (history.isEmpty()) return toolSuccess("No calculation history.")
        return toolSuccess(buildString {
            appendLine("Calculation history:")
            // Numbering starts at 1 for the newest entry because history is kept newest first.
            history.forEachIndexed { index, entry -> appendLine("${index + 1}. ${entry.expression} -> ${entry.result}") }
        }.trimEnd())
    }

    // Newest entries first; only the latest 50 are kept.
    private fun remember(expression: String, result: String) {
        history.addFirst(CalculationHistoryEntry(expression, result))
        while (history.size > 50) history.removeLast()
    }
}
