/*
 * Holds a token's kind, text and numeric value, which defaults to NaN.
 */
package com.garlalin.agent.android.tools

internal data class Token(val type: TokenType, val value: String, val numberValue: Double = Double.NaN)
