/*
 * Checks which tools AndroidToolExecutor offers to the model and how it dispatches calls by name,
 * and defines the call and ok helpers used by the other tool tests in this package. call wraps
 * execute in runBlocking with a fixed request id, so tools run synchronously on the test thread,
 * and ok fails the test on an error result, using the content as the assertion message. The first
 * test watches the definitions list change as tools are activated, deactivated or matched by words
 * in a user message, and the second runs tools that need no outside services.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.runtime.ToolCallRequest
import com.garlalin.agent.android.core.tool.ToolResult
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

internal fun AndroidToolExecutor.call(name: String, arguments: String): ToolResult =
    runBlocking { execute(ToolCallRequest(id = "call-1", name = name, arguments = arguments)) }

internal fun ToolResult.ok(): String {
    assertFalse(content, isError)
    return content
}

class ToolExecutorTest {
    @Test
    fun toolCatalogAndKeywordsChangeTheDefinitionsSentToTheModel() {
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(CalculatorTool(), WeatherTool()))
        // definitions is read again on each call, so offered always reflects the latest activation
        // state.
        fun offered() = executor.definitions.map { it.name }
        assertTrue("tool_catalog" in offered())
        // weather is registered but is not offered until something activates it.
        assertFalse("weather" in offered())

        executor.call("tool_catalog", """{"action":"activate","name":"weather"}""").ok()
        assertTrue("weather" in offered())
        executor.call("tool_catalog", """{"action":"deactivate","name":"weather"}""").ok()
        assertFalse("weather" in offered())

        // Short words of an ordinary message ("I", "am", "to") are no prefix of the tools' keywords.
        runBlocking { executor.prepareForTurn("I am not sure what to do now", "c1") }
        assertFalse("weather" in offered() || "calculator" in offered())
        // Words in this message match weather's keywords, so weather is offered for conversation
        // c1.
        runBlocking { executor.prepareForTurn("Will it rain tomorrow? What's the forecast?", "c1") }
        assertTrue("weather" in offered())
        // An unknown tool name gives an error result rather than an exception.
        assertTrue(executor.call("no_such_tool", "{}").isError)
    }

    @Test
    fun toolsWithoutServicesRunByName() {
        val executor = AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(DateTimeTool(), CalculatorTool(), TextTransformTool(), PasswordGeneratorTool()),
        )
        assertTrue(executor.call("calculator", """{"action":"calculate","expression":"2 * (3 + 4)"}""").ok().contains("14"))
        // The second date is two days after the first, so the difference is 2 days, marked future.
        assertTrue(
            executor.call("date_time", """{"action":"diff","date":"2024-01-01T00:00:00Z","date2":"2024-01-03T00:00:00Z"}""")
                .ok().contains("Difference: 2 day(s) (future)"),
        )
        // An optional argument sent as JSON null is left out, not read as the word "null".
        assertEquals(
            "2024-01-01T00:00:00Z",
            executor.call("date_time", """{"action":"format","date":"2024-01-01T00:00:00Z","format":null}""").ok(),
        )
        assertEquals("hello-world", executor.call("text_transform", """{"text":"Hello, World!","operation":"slug"}""").ok())
        // Both the camelCase boundary and the space become underscores.
        assertEquals("my_var_name", executor.call("text_transform", """{"text":"myVar name","operation":"snake_case"}""").ok())
        // The double space does not count as an extra word.
        assertEquals("3", executor.call("text_transform", """{"text":"one  two three","operation":"word_count"}""").ok())
        val password = executor.call(
            "password_gen",
            """{"length":40,"include_numbers":"false","exclude_ambiguous":"true"}""",
        ).ok()
        assertEquals(40, password.length)
        // With digits and I, l, O and 0 excluded, the password still contains a non-letter, so
        // symbols remain in the alphabet.
        assertTrue(password.none { it in "IlO0123456789" } && password.any { !it.isLetter() })
    }
}
