package com.garlalin.agent.android.runtime

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DirectiveParserTest {
    private val parser = DirectiveParser()

    @Test
    fun thinkDirectiveSetsLevelAndKeepsTheRestOfTheMessage() {
        val result = parser.parse("/think high explain this")!!
        assertEquals(Directive.Think(ThinkingLevel.HIGH), result.directive)
        assertEquals("explain this", result.cleanedMessage)
        assertNull(parser.parse("plain text"))
        assertTrue(parser.parse("/reset")!!.isTerminal)
    }
}
