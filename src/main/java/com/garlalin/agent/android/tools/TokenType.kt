/*
 * Lists token kinds: number, operator, function, parentheses, comma.
 */
package com.garlalin.agent.android.tools

internal enum class TokenType {
    NUMBER,
    OPERATOR,
    FUNCTION,
    LEFT_PAREN,
    RIGHT_PAREN,
    COMMA,
}
