/*
 * Turns source text into a Compose AnnotatedString coloured line by line. highlight splits the
 * code into lines and passes each to highlightLine, which scans it left to right. The find*End
 * helpers return the exclusive end index of the token that starts at the current position. The
 * only state the calls share is the read-only colours and word sets, so calls do not depend on one
 * another.
 */
package com.garlalin.agent.android.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

/**
 * Syntax highlighter for code blocks using Compose AnnotatedString.
 * Highlights keywords, strings, comments, numbers, and types.
 */
object SyntaxHighlighter {

    private val keywordColor = Color(0xFF6C71C4)       // Violet for keywords
    private val stringColor = Color(0xFF2AA198)         // Teal for strings
    private val commentColor = Color(0xFF586E75)        // Gray for comments
    private val numberColor = Color(0xFFCB4B16)         // Orange for numbers
    private val typeColor = Color(0xFF268BD2)           // Blue for types
    private val functionColor = Color(0xFFB58900)      // Yellow for functions

    private val keywords = setOf(
        // Kotlin/Java
        "fun", "val", "var", "class", "object", "interface", "enum", "when", "if", "else",
        "for", "while", "do", "return", "try", "catch", "throw", "import", "package",
        "private", "public", "protected", "internal", "override", "abstract", "open",
        "suspend", "data", "sealed", "companion", "init", "constructor", "null", "true", "false",
        // Swift
        "func", "let", "struct", "protocol", "extension", "guard", "switch", "case", "default",
        "async", "await", "actor", "some", "any", "Self", "self", "where", "associatedtype",
        // Python
        "def", "lambda", "yield", "from", "as", "with", "pass", "break", "continue",
        "assert", "raise", "except", "finally", "global", "nonlocal", "del",
        "in", "is", "not", "and", "or", "None", "True", "False",
        // JavaScript/TypeScript
        "const", "function", "async", "await", "export", "default", "new", "this", "typeof",
        "instanceof", "void", "delete", "undefined", "NaN"
    )

    private val types = setOf(
        "Int", "String", "Bool", "Boolean", "Double", "Float", "Array", "List", "Map", "Set",
        "Any", "Unit", "Void", "Optional", "Result", "Error", "Exception"
    )

    /**
     * Newlines are put back between lines but not after the last one, so "a\nb\n" splits into
     * ["a","b",""] and rebuilds as "a\nb\n", while "\r\n" endings come back as plain "\n".
     */
    fun highlight(code: String, language: String? = null): AnnotatedString {
        val builder = AnnotatedString.Builder()
        val lines = code.lines()

        lines.forEachIndexed { index, line ->
            highlightLine(builder, line, language)
            if (index < lines.size - 1) builder.append("\n")
        }

        return builder.toAnnotatedString()
    }

    private fun highlightLine(
        builder: AnnotatedString.Builder,
        line: String,
        language: String?
    ) {
        // Only the trimmed copy is tested for a comment marker, and the original line is appended,
        // so indentation keeps its place in the output.
        val trimmed = line.trimStart()

        // Comments
        if (trimmed.startsWith("//") || trimmed.startsWith("#") || trimmed.startsWith("--")) {
            builder.withStyle(SpanStyle(color = commentColor)) { append(line) }
            return
        }

        var i = 0
        // Each branch appends exactly the characters it consumes and moves i to that token's end,
        // so the output text matches the input line character for character.
        while (i < line.length) {
            val ch = line[i]

            // String literals
            if (ch == '"' || ch == '\'') {
                // Strings never continue past the line, so an unclosed quote colours the rest of
                // the line; in say "hi everything from the quote to the end becomes
                // string-coloured.
                val end = findStringEnd(line, i, ch)
                builder.withStyle(SpanStyle(color = stringColor)) {
                    append(line.substring(i, end))
                }
                i = end
                continue
            }

            // Numbers
            if (ch.isDigit() && (i == 0 || !line[i - 1].isLetterOrDigit())) {
                val end = findNumberEnd(line, i)
                builder.withStyle(SpanStyle(color = numberColor)) {
                    append(line.substring(i, end))
                }
                i = end
                continue
            }

            // Words (keywords, types, identifiers)
            if (ch.isLetter() || ch == '_') {
                val end = findWordEnd(line, i)
                val word = line.substring(i, end)

                // The order of checks decides the colour: keyword, then type, then call. So if(
                // keeps the keyword colour and List( keeps the type colour, while foo ( with a
                // space is not treated as a call.
                when {
                    word in keywords -> {
                        builder.withStyle(SpanStyle(color = keywordColor, fontWeight = FontWeight.SemiBold)) {
                            append(word)
                        }
                    }
                    word in types -> {
                        builder.withStyle(SpanStyle(color = typeColor)) {
                            append(word)
                        }
                    }
                    // Function call detection (word followed by '(')
                    i + word.length < line.length && line[i + word.length] == '(' -> {
                        builder.withStyle(SpanStyle(color = functionColor)) {
                            append(word)
                        }
                    }
                    else -> {
                        builder.append(word)
                    }
                }
                i = end
                continue
            }

            // Default: append as-is (operators, whitespace, punctuation)
            builder.append(ch)
            i++
        }
    }

    /**
     * Scanning starts just after the opening quote, and a backslash skips the next character, so
     * an escaped quote does not end the string. It returns the index just past the closing quote,
     * or line.length if there is none.
     */
    private fun findStringEnd(line: String, start: Int, quote: Char): Int {
        var i = start + 1
        while (i < line.length) {
            if (line[i] == '\\') { i += 2; continue }
            if (line[i] == quote) return i + 1
            i++
        }
        return line.length
    }

    /**
     * Digits, '.', 'x', 'f' and 'L' are accepted in any order, so 3.5f and 100L each become a
     * single number span.
     */
    private fun findNumberEnd(line: String, start: Int): Int {
        var i = start
        while (i < line.length && (line[i].isDigit() || line[i] == '.' || line[i] == 'x' || line[i] == 'f' || line[i] == 'L')) i++
        return i
    }

    /**
     * Letters, digits and '_' continue a word, so snake_case2 is one token.
     */
    private fun findWordEnd(line: String, start: Int): Int {
        var i = start
        while (i < line.length && (line[i].isLetterOrDigit() || line[i] == '_')) i++
        return i
    }
}
