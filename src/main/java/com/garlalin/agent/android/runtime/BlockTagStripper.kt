/*
 * Removes reasoning blocks from model text but leaves those inside fenced or inline code spans. If
 * a `<final>` block is present, it keeps only the first one's inner text, then collapses runs of
 * blank lines and trims. `stripForStreaming` runs that same pass and then also cuts off an
 * unclosed reasoning block or a half-typed opening tag at the end, so partial streamed text hides
 * them.
 */
package com.garlalin.agent.android.runtime

import kotlin.text.Regex
import kotlin.text.RegexOption

/**
 * Strips `<thinking>`, `<think>`, `<thought>`, `<antthinking>`, and `<final>` tags
 * from LLM-generated text.
 */
object BlockTagStripper {

    private val thinkingBlockRegex = Regex(
        """<(?:thinking|think|thought|antthinking)>[\s\S]*?</(?:thinking|think|thought|antthinking)>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    private val finalTagRegex = Regex(
        """<final>([\s\S]*?)</final>""",
        RegexOption.DOT_MATCHES_ALL,
    )

    private val codeSpanRegex = Regex(
        """```[\s\S]*?```|`[^`]+`""",
        RegexOption.DOT_MATCHES_ALL,
    )

    private val collapseNewlinesRegex = Regex("""\n{3,}""")

    fun stripAll(text: String): String {
        if (text.isEmpty()) return text

        // Code ranges are found once on the original text and used only for the reasoning-block
        // pass. For example, in `` `<think>x</think>` `` the block overlaps the inline span and
        // stays.
        val codeRanges = codeSpanRegex.findAll(text).map { it.range }.toList()

        var result = replaceOutsideCodeSpans(text, thinkingBlockRegex, codeRanges, "")
        result = extractFinalContent(result)
        result = collapseNewlinesRegex.replace(result, "\n\n")

        return result.trim()
    }

    fun stripForStreaming(text: String): String {
        if (text.isEmpty()) return text

        val result = stripAll(text)
        val openingTags = listOf("<thinking>", "<think>", "<thought>", "<antthinking>")

        for (tag in openingTags) {
            val idx = result.lastIndexOf(tag)
            if (idx >= 0) {
                val closingTag = tag.replace("<", "</")
                // Each tag's last occurrence is checked in list order. Given "hi <think>partial",
                // no `</think>` follows, so "hi" is returned.
                if (!result.substring(idx + tag.length).contains(closingTag)) {
                    return result.substring(0, idx).trim()
                }
            }
        }

        val lastAngle = result.lastIndexOf('<')
        if (lastAngle >= 0) {
            val trailing = result.substring(lastAngle)
            for (tag in openingTags) {
                // Catches an opening tag still being typed. Given "done <thi", "<thi" is a strict
                // prefix of "<think>", so "done" is returned.
                if (tag.startsWith(trailing) && trailing.length < tag.length) {
                    return result.substring(0, lastAngle).trim()
                }
            }
        }

        return result
    }

    private fun extractFinalContent(text: String): String {
        val match = finalTagRegex.find(text) ?: return text
        return match.groupValues.getOrNull(1) ?: text
    }

    private fun replaceOutsideCodeSpans(
        text: String,
        regex: Regex,
        codeRanges: List<IntRange>,
        replacement: String,
    ): String {
        val matches = regex.findAll(text).toList()
        if (matches.isEmpty()) return text

        // The inclusive-range overlap test drops a match even if it touches a code span only
        // partly.
        val validMatches = matches.filter { match ->
            codeRanges.none { codeRange ->
                match.range.first <= codeRange.last && match.range.last >= codeRange.first
            }
        }
        if (validMatches.isEmpty()) return text

        val sb = StringBuilder(text)
        // Replacing from the last match backwards keeps earlier match offsets valid as lengths
        // change.
        for (match in validMatches.reversed()) {
            sb.replace(match.range.first, match.range.last + 1, replacement)
        }
        return sb.toString()
    }
}
