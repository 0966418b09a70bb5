/*
 * Checks DirectiveParser on slash commands, and how the parsed Think and Elevated directives feed
 * ThinkingLevelManager, which maps a conversation's level to provider-specific thinking
 * parameters.
 */
package com.garlalin.agent.android.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectiveParserTest {
    private val parser = DirectiveParser()

    @Test
    fun thinkDirectiveSetsLevelAndKeepsTheRestOfTheMessage() {
        // The level word is consumed and the rest becomes cleanedMessage. Text without a directive
        // parses to null, and /reset is terminal.
        val result = parser.parse("/think high explain this")!!
        assertEquals(Directive.Think(ThinkingLevel.HIGH), result.directive)
        assertEquals("explain this", result.cleanedMessage)
        assertNull(parser.parse("plain text"))
        assertTrue(parser.parse("/reset")!!.isTerminal)
    }

    @Test
    fun thinkAndElevatedDirectivesSetTheConversationsThinkingLevel() {
        // As the chat screen applies them: a non-terminal Think or Elevated directive sets the level
        // for its conversation, which then picks the provider's thinking parameters.
        val levels = ThinkingLevelManager()
        // The numeric level 3 parses to HIGH, as the later check on c1 shows.
        levels.setLevel((parser.parse("/think 3 why")!!.directive as Directive.Think).level, "c1")
        val elevated = parser.parse("/elevated off")!!.directive as Directive.Elevated
        // Elevated on maps to XHIGH, and off maps to OFF.
        levels.setLevel(if (elevated.enabled) ThinkingLevel.XHIGH else ThinkingLevel.OFF, "c2")

        assertEquals(ThinkingLevel.HIGH, levels.effectiveLevel("c1"))
        // A conversation with no level set falls back to LOW.
        assertEquals(ThinkingLevel.LOW, levels.effectiveLevel("c3"))
        // The same HIGH level yields a thinking block with a 10240-token budget for one model and
        // reasoning_effort high for the other. OFF yields null.
        assertEquals(mapOf("type" to "enabled", "budget_tokens" to 10240), levels.thinkingParameters("claude-opus-4-6", levels.effectiveLevel("c1")))
        assertEquals(mapOf("reasoning_effort" to "high"), levels.thinkingParameters("gpt-4o", levels.effectiveLevel("c1")))
        assertNull(levels.thinkingParameters("claude-opus-4-6", levels.effectiveLevel("c2")))
        // /model Opus resolves to a Model directive with a null first field and the full model id
        // as its second.
        assertEquals(Directive.Model(null, "claude-opus-4-6"), parser.parse("/model Opus")!!.directive)
    }
}
