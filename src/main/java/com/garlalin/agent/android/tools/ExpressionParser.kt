/*
 * Evaluates an arithmetic expression to a Double using a recursive-descent parser over a token
 * list built once from the expression and variables. Each level consumes tokens by advancing the
 * shared position index and calls the next tighter level. The levels run from additive to
 * multiplicative, power, unary and postfix factorial, then to numbers, parenthesised groups and
 * function calls. parse must consume every token. The position is never reset, so a second parse
 * on the same instance hits the end of input and fails.
 */
package com.garlalin.agent.android.tools

import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.cbrt
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log10
import kotlin.math.log2
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

internal class ExpressionParser(expression: String, variables: Map<String, Double>) {
    private val tokens = tokenize(expression, variables)
    private var position = 0

    fun parse(): Double {
        val result = parseExpression()
        if (position < tokens.size) {
            error("Unexpected token after expression")
        }
        return result
    }

    private fun parseExpression(): Double {
        // The loop is left-associative: 8-3-2 evaluates as (8-3)-2 = 3.
        var value = parseMultiplicative()
        while (true) {
            value = when {
                match("+") -> value + parseMultiplicative()
                match("-") -> value - parseMultiplicative()
                else -> return value
            }
        }
    }

    private fun parseMultiplicative(): Double {
        var value = parsePower()
        while (true) {
            value = when {
                match("*") -> value * parsePower()
                // Only division checks for a zero divisor; the % branch does no such check.
                match("/") -> value / parsePower().also {
                    if (it == 0.0) {
                        error("Division by zero")
                    }
                }
                match("%") -> value % parsePower()
                else -> return value
            }
        }
    }

    private fun parsePower(): Double {
        val left = parseUnary()
        // Recursing on the right makes ** right-associative, so 2**3**2 is 2**9 = 512. Because
        // left comes from parseUnary, -2**2 is (-2)**2 = 4.
        return if (match("**")) Math.pow(left, parsePower()) else left
    }

    private fun parseUnary(): Double =
        when {
            // A sign applies to a postfix term, not to another unary. A second sign token in a row
            // therefore reaches parsePrimary and is rejected.
            match("+") -> parsePostfix()
            match("-") -> -parsePostfix()
            else -> parsePostfix()
        }

    private fun parsePostfix(): Double {
        var value = parsePrimary()
        // Each trailing ! applies factorial to the value so far, so 3!! is the factorial of 3!.
        while (match("!")) {
            value = factorial(value)
        }
        return value
    }

    private fun parsePrimary(): Double {
        val token = advance()
        return when (token.type) {
            TokenType.NUMBER -> token.numberValue
            TokenType.FUNCTION -> {
                expect(TokenType.LEFT_PAREN, "(")
                val args = mutableListOf<Double>()
                // An empty argument list is accepted here; arity is enforced later in
                // applyFunction.
                if (!peek(TokenType.RIGHT_PAREN)) {
                    do {
                        args += parseExpression()
                    } while (match(TokenType.COMMA))
                }
                expect(TokenType.RIGHT_PAREN, ")")
                applyFunction(token.value, args)
            }
            TokenType.LEFT_PAREN -> {
                val value = parseExpression()
                expect(TokenType.RIGHT_PAREN, ")")
                value
            }
            else -> error("Unexpected token: ${token.value}")
        }
    }

    /**
     * single() throws unless exactly one argument is given. pow, hypot and clamp index by
     * position, so they throw on too few arguments and ignore extras. clamp throws when its lower
     * bound exceeds its upper bound. log is the natural logarithm, the same as ln.
     */
    private fun applyFunction(name: String, args: List<Double>): Double =
        when (name) {
            "sin" -> sin(args.single())
            "cos" -> cos(args.single())
            "tan" -> tan(args.single())
            "asin" -> asin(args.single())
            "acos" -> acos(args.single())
            "atan" -> atan(args.single())
            "sqrt" -> sqrt(args.single())
            "cbrt" -> cbrt(args.single())
            "abs" -> abs(args.single())
            "log" -> ln(args.single())
            "log10" -> log10(args.single())
            "log2" -> log2(args.single())
            "ln" -> ln(args.single())
            "exp" -> exp(args.single())
            "floor" -> floor(args.single())
            "ceil" -> ceil(args.single())
            "round" -> round(args.single())
            "rad" -> Math.toRadians(args.single())
            "deg" -> Math.toDegrees(args.single())
            "max" -> args.maxOrNull() ?: error("max requires at least one argument")
            "min" -> args.minOrNull() ?: error("min requires at least one argument")
            "pow" -> args[0].pow(args[1])
            "hypot" -> hypot(args[0], args[1])
            "clamp" -> args[0].coerceIn(args[1], args[2])
            "fact" -> factorial(args.single())
            else -> error("Unknown function: $name")
        }

    private fun match(value: String): Boolean {
        // The token is consumed only when it is an OPERATOR with exactly this text. Otherwise
        // position is left unchanged.
        if (position < tokens.size &&
            tokens[position].type == TokenType.OPERATOR &&
            tokens[position].value == value
        ) {
            position++
            return true
        }
        return false
    }

    private fun match(type: TokenType): Boolean {
        if (peek(type)) {
            position++
            return true
        }
        return false
    }

    private fun peek(type: TokenType): Boolean =
        position < tokens.size && tokens[position].type == type

    private fun expect(type: TokenType, value: String) {
        if (!match(type)) {
            error("Expected $value")
        }
    }

    private fun advance(): Token {
        // Running out of input throws here, as happens for a trailing '+' in 1+.
        if (position >= tokens.size) {
            error("Unexpected end of expression")
        }
        return tokens[position++]
    }

}
