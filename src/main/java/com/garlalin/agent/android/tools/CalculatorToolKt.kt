package com.garlalin.agent.android.tools

import java.math.BigDecimal
import kotlin.math.E
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sqrt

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

private val constants = mapOf(
    "pi" to PI,
    "e" to E,
    "tau" to PI * 2.0,
    "phi" to (1.0 + sqrt(5.0)) / 2.0
)

/**
 * Only case and spaces are normalised, so "KM/H" and "km / h" both match "km/h".
 */
internal fun normalizeUnit(unit: String): String = unit.lowercase().replace(" ", "")

internal fun formatNumber(value: Double): String = when {
    value.isNaN() -> "NaN"
    value.isInfinite() -> if (value > 0) "Infinity" else "-Infinity"
    // Whole numbers below 1e15 print without a decimal point, e.g. 42.0 becomes "42".
    value == value.toLong().toDouble() && abs(value) < 1e15 -> value.toLong().toString()
    // Large or tiny magnitudes switch to scientific notation with ten fraction digits, e.g. 1e-7
    // gives "1.0000000000e-07"; zero is excluded so it stays "0".
    abs(value) > 1e15 || (abs(value) < 1e-6 && value != 0.0) -> String.format(java.util.Locale.US, "%1.10e", value)
    else -> BigDecimal(value.toString()).stripTrailingZeros().toPlainString()
}

internal fun convertTemperature(value: Double, from: String, to: String): Double? {
    val f = normalizeUnit(from)
    val t = normalizeUnit(to)
    // Returning null rather than failing lets the caller go on to the factor table when either
    // unit is not a temperature.
    if (f !in setOf("c", "f", "k") || t !in setOf("c", "f", "k")) return null
    // Every conversion passes through Celsius, so three inputs times three outputs need only six
    // formulas.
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
                if (nextSignificant == '(') {
                    tokens += Token(TokenType.FUNCTION, name.lowercase())
                } else {
                    val lower = name.lowercase()
                    when {
                        // Constants are checked before variables, so a stored variable named "pi"
                        // or "e" can never be read.
                        lower in constants -> tokens += Token(TokenType.NUMBER, lower, constants.getValue(lower))
                        // An exact-case variable name wins over its lowercase form.
                        name in variables -> tokens += Token(TokenType.NUMBER, name, variables.getValue(name))
                        lower in variables -> tokens += Token(TokenType.NUMBER, lower, variables.getValue(lower))
                        else -> error("Unknown identifier: $name. Use store_variable to define variables.")
                    }
                }
            }
            char == '(' -> { tokens += Token(TokenType.LEFT_PAREN, "("); index++ }
            char == ')' -> { tokens += Token(TokenType.RIGHT_PAREN, ")"); index++ }
            char == ',' -> { tokens += Token(TokenType.COMMA, ","); index++ }
            // This must come before the single-character operators, or "**" would become two "*"
            // tokens.
            char == '*' && index + 1 < input.length && input[index + 1] == '*' -> {
                tokens += Token(TokenType.OPERATOR, "**")
                index += 2
            }
            char == '^' || char in listOf('+', '-', '*', '/', '%', '!') -> {
                tokens += Token(TokenType.OPERATOR, if (char == '^') "**" else char.toString())
                index++
            }
            else -> error("Unexpected character: '$char'")
        }
    }
    return tokens
}

internal fun factorial(value: Double): Double {
    if (value < 0 || value % 1.0 != 0.0) error("Factorial requires a non-negative integer")
    // 171! exceeds the largest Double, so anything above 170 is returned as infinity without
    // looping.
    if (value > 170.0) return Double.POSITIVE_INFINITY
    var result = 1.0
    for (i in 2..value.toInt()) result *= i
    return result
}
