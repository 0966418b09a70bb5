/*
 * Checks that render_ui returns a valid A2UI spec unchanged as the result's canvas, while
 * malformed JSON or an unknown component type gives an error with no canvas.
 */
package com.garlalin.agent.android.tools

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class RenderUiToolTest {
    @Test
    fun aValidSpecIsReturnedAsTheCanvasAndAnInvalidOneIsAnError() {
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(RenderUiTool()))
        val spec = """{"type":"column","children":[{"type":"heading","text":"Hi"},{"type":"button","label":"Go","action":"go"}]}"""
        val result = executor.call("render_ui", """{"spec":${jsonString(spec)},"display_mode":"panel"}""")
        // Three components are counted: the column plus its heading and button children.
        assertTrue(result.ok().contains("Components: 3, display: panel"))
        assertEquals(spec, result.canvas)

        val broken = executor.call("render_ui", """{"spec":"{\"type\":\"vstack\",\"children\":["}""")
        assertTrue(broken.isError && broken.content.startsWith("Invalid A2UI spec: Invalid A2UI JSON"))
        assertNull(broken.canvas)
        assertTrue(executor.call("render_ui", """{"spec":"{\"type\":\"hologram\"}"}""").content.contains("Unknown A2UI component type: hologram"))
    }

    /**
     * JsonPrimitive's toString quotes and escapes the spec so it can be embedded as a JSON string
     * value.
     */
    private fun jsonString(value: String) = kotlinx.serialization.json.JsonPrimitive(value).toString()
}
