package com.garlalin.agent.android

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import standin.LlmStandIn
import standin.McpStandIn
import standin.ServerStandIn

/**
 * The README's start command (not one of the suite's tests; run it with -Dtest=StartApp, and
 * -Dprompt="..." to send a prompt): starts the stand-ins as stubs/start.sh does, then MainActivity under
 * Robolectric on a fresh install, sets the app up as a user does (onboarding with an
 * OpenAI-compatible provider at the LLM stand-in, then the custom server URL in settings), sends
 * the prompt, prints the visible screen's text and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    /**
     * The empty rule launches nothing itself. It attaches to the activity ActivityScenario starts.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    @Test
    fun start() {
        // Each binds a free port. The server is given the MCP URL, so it is started after mcp.
        val llm = LlmStandIn.start(0, null, null)
        val mcp = McpStandIn.start(0, null)
        val server = ServerStandIn.start(0, mcp.baseUrl())
        println("LLM stand-in:    ${llm.baseUrl()}\nMCP stand-in:    ${mcp.baseUrl()}/mcp\nServer stand-in: ${server.baseUrl()}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithTag("onboarding-next").performClick()
            compose.onNodeWithTag("onboarding-provider-custom").performScrollTo().performClick()
            compose.onNodeWithTag("onboarding-base-url").performScrollTo().performTextReplacement(llm.baseUrl())
            compose.onNodeWithTag("onboarding-api-key").performScrollTo().performTextReplacement("sk-any")
            // Three more onboarding pages follow the provider page before consent.
            repeat(3) { compose.onNodeWithTag("onboarding-next").performScrollTo().performClick() }
            compose.onNodeWithTag("ai-consent-toggle").performScrollTo().performClick()
            compose.onNodeWithTag("ai-consent-accept").performScrollTo().performClick()

            compose.onNodeWithTag("app-settings").performClick()
            compose.onNodeWithText(string(R.string.settings_change_provider)).performScrollTo().performClick()
            compose.onNodeWithTag("server-url").performScrollTo().performTextReplacement(server.baseUrl())
            compose.onNodeWithTag("server-save").performScrollTo().performClick()
            // Back to the chat as a user goes: the screen's back arrow, then the system back from the settings home.
            repeat(3) {
                if (compose.onAllNodes(hasTestTag("chat-screen")).fetchSemanticsNodes().isNotEmpty()) return@repeat
                if (compose.onAllNodes(hasTestTag("settings-back")).fetchSemanticsNodes().isNotEmpty()) {
                    compose.onAllNodes(hasTestTag("settings-back")).onFirst().performClick()
                } else {
                    scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                }
                compose.waitForIdle()
            }
            compose.onNodeWithTag("chat-screen").assertExists()

            val prompt = System.getProperty("prompt").orEmpty()
            if (prompt.isNotBlank()) {
                compose.onNodeWithTag("chat-input").performTextReplacement(prompt)
                compose.onNodeWithTag("chat-send").performClick()
                // The stand-in's answer: a message after the prompt, once the streamed run is over.
                compose.waitUntil(30_000) {
                    compose.onAllNodes(hasText(prompt.trim(), substring = true) and hasAnyAncestor(hasTestTag("chat-screen")))
                        .fetchSemanticsNodes().size >= 2 &&
                        compose.onAllNodes(hasTestTag("chat-streaming")).fetchSemanticsNodes().isEmpty()
                }
            }
            compose.waitForIdle()

            // The unmerged tree keeps each node's own text, so strings are not joined into their
            // parents.
            val root = compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()
            println("---- screen ----")
            visibleText(root, root.boundsInRoot).forEach(::println)
            println("----------------")
            val png = File("target/screen.png").absoluteFile
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // Drawing produces real pixels because of the NATIVE graphics mode on the class.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // Creates target if it is missing, so the file can be written on a clean checkout.
                png.parentFile.mkdirs()
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screen written to $png")
        }
        // Closed in reverse start order, the server before the MCP endpoint it was given.
        server.close()
        mcp.close()
        llm.close()
    }

    /** Texts of the nodes on screen, top to bottom as the tree orders them. */
    private fun visibleText(node: SemanticsNode, screen: androidx.compose.ui.geometry.Rect): List<String> {
        // A node outside the screen is skipped along with its children, so scrolled-away items are
        // left out.
        if (!node.boundsInRoot.overlaps(screen)) return emptyList()
        // A node can hold several texts, and an edited field's content is added too. Blank strings
        // are dropped.
        val own = (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text))
            .filter { it.isNotBlank() }
        return own + node.children.flatMap { visibleText(it, screen) }
    }
}
