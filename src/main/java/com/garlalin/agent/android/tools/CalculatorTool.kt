/*
 * Implements an agent tool that evaluates math expressions, converts between units and keeps named
 * variables and a capped result history. `execute` routes on the "action" argument to one private
 * handler. `calculate` hands the trimmed expression and the live `variables` map to
 * `ExpressionParser`. `convert` tries the temperature formulas first and then the factor table.
 * Both record successful results through `remember`. `variables` and `history` live on the
 * instance, so they persist across calls on the same tool object.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import java.math.BigDecimal
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject

class CalculatorTool : AndroidAgentTool {
    /**
     * Keys are stored exactly as given after trimming. `tokenize` tries the exact name first and
     * then its lowercase form, so a variable stored as "x" is also reachable as "X".
     */
    private val variables = mutableMapOf<String, Double>()
    /**
     * Ordered newest first, because `remember` adds at the front and drops from the back.
     */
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
     * A missing action becomes an empty string through `orEmpty`, which falls to the `else` branch
     * like any unknown action.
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
        // Any exception raised while parsing becomes a `toolError` carrying its message, and
        // `remember` runs only after a result was produced, so failed expressions never enter the
        // history.
        return runCatching {
            val result = ExpressionParser(expression, variables).parse()
            val formatted = formatNumber(result)
            remember(expression, formatted)
            toolSuccess("$expression = $formatted")
        }.getOrElse { toolError("Calculation error: ${it.message ?: it}") }
    }

    private fun convert(arguments: JsonObject): ToolResult {
        // The value is checked before the units, so a call missing both reports only the value.
        val value = arguments.double("value") ?: return toolError("Missing or invalid \"value\" for conversion.")
        val from = arguments.string("from")?.trim().orEmpty()
        val to = arguments.string("to")?.trim().orEmpty()
        if (from.isEmpty() || to.isEmpty()) {
            return toolError("Both \"from\" and \"to\" units are required for conversion.")
        }

        // Temperature is handled before the table because its scales are offset rather than
        // proportional, so one multiplier per unit cannot express it.
        val temperature = convertTemperature(value, from, to)
        if (temperature != null) {
            val formatted = formatNumber(temperature)
            val entry = "$value $from = $formatted $to"
            remember(entry, formatted)
            return toolSuccess(entry)
        }

        // The first category containing both normalized units wins. `return@forEach` moves on to
        // the next category, while the plain `return` leaves `convert` itself because `forEach` is
        // inline. Units from different categories never match together and fall through to the
        // error.
        UNIT_CONVERSIONS.forEach { (category, units) ->
            val fromFactor = units[normalizeUnit(from)] ?: return@forEach
            val toFactor = units[normalizeUnit(to)] ?: return@forEach
            // Converts through the category's base unit: 5 mi to km gives 5 * 1609.344 / 1000 =
            // 8.04672. The entry echoes the raw unit strings and the value's `Double` text, such
            // as "5.0 mi".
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
        val value = arguments.double("value")
        if (name.isEmpty()) return toolError("Missing variable_name.")
        if (value == null) return toolError("Missing value for store_variable.")
        // A later store with the same name overwrites the earlier value. A name whose lowercase
        // form is a constant such as "pi" is stored but can never be read back, because `tokenize`
        // checks constants first.
        variables[name] = value
        return toolSuccess("Stored variable $name = ${formatNumber(value)}")
    }

    private fun listVariables(): ToolResult {
        if (variables.isEmpty()) return toolSuccess("No stored variables.")
        return toolSuccess(buildString {
            appendLine("Stored variables:")
            // `mutableMapOf` keeps insertion order, so variables are listed in the order they were
            // first stored.
            variables.forEach { (name, value) -> appendLine("- $name = ${formatNumber(value)}") }
        }.trimEnd())
    }

    private fun history(): ToolResult {
        if (history.isEmpty()) return toolSuccess("No calculation history.")
        return toolSuccess(buildString {
            appendLine("Calculation history:")
            // Numbering starts at 1 for the newest entry.
            history.forEachIndexed { index, entry -> appendLine("${index + 1}. ${entry.expression} -> ${entry.result}") }
        }.trimEnd())
    }

    // Newest entries first; only the latest 50 are kept.
    private fun remember(expression: String, result: String) {
        history.addFirst(CalculationHistoryEntry(expression, result))
        // The 51st entry pushes out the oldest one, so at most 50 remain.
        while (history.size > 50) history.removeLast()
    }
}

// Conversion factors relative to the base unit of each category (the one with factor 1.0).
internal val UNIT_CONVERSIONS: Map<String, Map<String, Double>> = mapOf(
    "length" to mapOf("m" to 1.0, "km" to 1000.0, "cm" to .01, "mm" to .001, "mi" to 1609.344, "ft" to .3048, "in" to .0254, "yd" to .9144),
    "weight" to mapOf("kg" to 1.0, "g" to .001, "mg" to .000001, "lb" to .45359237, "oz" to .028349523125),
    "volume" to mapOf("l" to 1.0, "ml" to .001, "gal" to 3.78541, "qt" to .946353, "pt" to .473176, "cup" to .236588, "floz" to .0295735, "tbsp" to .0147868, "tsp" to .00492892),
    "area" to mapOf("m2" to 1.0, "km2" to 1e6, "cm2" to .0001, "ha" to 10000.0, "acre" to 4046.86, "ft2" to .092903),
    "speed" to mapOf("km/h" to 1.0, "mph" to 1.60934, "m/s" to 3.6, "knot" to 1.852),
    "data" to mapOf("b" to 1.0, "kb" to 1024.0, "mb" to 1024.0 * 1024.0, "gb" to 1024.0 * 1024.0 * 1024.0),
    "time" to mapOf("s" to 1.0, "ms" to .001, "min" to 60.0, "h" to 3600.0, "day" to 86400.0, "week" to 604800.0)
)

/**
 * Keys are lowercase because `tokenize` matches constants against the lowercased identifier, which
 * makes "PI" and "Pi" both resolve here.
 */
private val constants = mapOf(
    "pi" to PI,
    "e" to E,
    "tau" to PI * 2.0,
    "phi" to (1.0 + sqrt(5.0)) / 2.0
)

/**
 * Removes spaces only, so "Km / H" becomes "km/h", while other whitespace such as tabs is kept.
 */
internal fun normalizeUnit(unit: String): String = unit.lowercase().replace(" ", "")

internal fun formatNumber(value: Double): String = when {
    value.isNaN() -> "NaN"
    value.isInfinite() -> if (value > 0) "Infinity" else "-Infinity"
    // Whole numbers below 1e15 print without a fraction, so 8.0 gives "8", and both 0.0 and -0.0
    // give "0".
    value == value.toLong().toDouble() && abs(value) < 1e15 -> value.toLong().toString()
    // Large or tiny magnitudes use ten-digit scientific notation, for example 1e-7 gives
    // "1.0000000000e-07". Exactly 1e15 passes neither test and prints as "1000000000000000" from
    // the branch below.
    abs(value) > 1e15 || (abs(value) < 1e-6 && value != 0.0) -> String.format(java.util.Locale.US, "%1.10e", value)
    else -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
}

/**
 * Returns null unless both units are c, f or k, which signals `convert` to fall back to the factor
 * table.
 */
internal fun convertTemperature(value: Double, from: String, to: String): Double? {
    val f = normalizeUnit(from)
    val t = normalizeUnit(to)
    if (f !in setOf("c", "f", "k") || t !in setOf("c", "f", "k")) return null
    // Every input goes through Celsius: 212 f becomes (212 - 32) * 5 / 9 = 100 c, which then gives
    // 373.15 k.
    val celsius = when (f) {
        "c" -> value
        "f" -> (value - 32.0) * 5.0 / 9.0
        else -> value - 273.15
    }
    return when (t) {
        "c" -> celsius
        "f" -> celsius * 9.0 / 5.0 + 32.0
        else -> celsius + 273.15
    }
}

/**
 * Scans the input once from left to right. Identifiers that are not function calls are replaced by
 * their values at this point, so the tokens hold numbers from the variable map as it stood during
 * the scan.
 */
internal fun tokenize(input: String, variables: Map<String, Double>): List<Token> {
    val tokens = mutableListOf<Token>()
    var index = 0
    while (index < input.length) {
        val char = input[index]
        when {
            char.isWhitespace() -> index++
            char.isDigit() || char == '.' -> {
                val start = index
                index++
                while (index < input.length && (input[index].isDigit() || input[index] == '.')) index++
                if (index < input.length && (input[index] == 'e' || input[index] == 'E')) {
                    index++
                    if (index < input.length && (input[index] == '+' || input[index] == '-')) index++
                    while (index < input.length && input[index].isDigit()) index++
                }
                val raw = input.substring(start, index)
                tokens += Token(TokenType.NUMBER, raw, raw.toDouble())
            }
            char.isLetter() || char == '_' -> {
                val start = index
                index++
                while (index < input.length && (input[index].isLetterOrDigit() || input[index] == '_')) index++
                val name = input.substring(start, index)
                // An identifier followed by '(' is a function call; otherwise it is resolved to a value now.
                val nextSignificant = input.drop(index).firstOrNull { !it.isWhitespace() }
                // The lookahead skips whitespace, so "sin (x)" is still treated as a function
                // call.
                if (nextSignificant == '(') {
                    // Function names are lowercased here, and their existence is not checked at
                    // this stage.
                    tokens += Token(TokenType.FUNCTION, name.lowercase())
                } else {
                    val lower = name.lowercase()
                    // Lookup order is constants, then the exact variable name, then the lowercased
                    // name. A variable whose name lowercases to a constant is therefore always
                    // shadowed by that constant.
                    when {
                        lower in constants -> tokens += Token(TokenType.NUMBER, lower, constants.getValue(lower))
                        name in variables -> tokens += Token(TokenType.NUMBER, name, variables.getValue(name))
                        lower in variables -> tokens += Token(TokenType.NUMBER, lower, variables.getValue(lower))
                        else -> error("Unknown identifier: $name. Use store_variable to define variables.")
                    }
                }
            }
            char == '(' -> { tokens += Token(TokenType.LEFT_PAREN, "("); index++ }
            char == ')' -> { tokens += Token(TokenType.RIGHT_PAREN, ")"); index++ }
            char == ',' -> { tokens += Token(TokenType.COMMA, ","); index++ }
            // Tested before the single-character branch so that "**" is not split into two "*"
            // tokens.
            char == '*' && index + 1 < input.length && input[index + 1] == '*' -> {
                tokens += Token(TokenType.OPERATOR, "**")
                index += 2
            }
            char == '^' || char in listOf('+', '-', '*', '/', '%', '!') -> {
                // `^` is emitted as "**", so both spellings produce the same operator token. A
                // leading `-` is kept as a plain operator token, with no separate unary form.
                tokens += Token(TokenType.OPERATOR, if (char == '^') "**" else char.toString())
                index++
            }
            else -> error("Unexpected character: '$char'")
        }
    }
    return tokens
}

internal fun factorial(value: Double): Double {
    // Rejects negative and fractional inputs, for example both -1 and 2.5.
    if (value < 0 || value % 1.0 != 0.0) error("Factorial requires a non-negative integer")
    // 170! is the largest factorial a `Double` can hold, so anything above it returns infinity
    // without looping.
    if (value > 170.0) return Double.POSITIVE_INFINITY
    var result = 1.0
    // For 0 and 1 the range 2..n is empty and the result stays 1. For 5 the loop multiplies 2
    // through 5 to give 120.
    for (i in 2..value.toInt()) result *= i
    return result
}
