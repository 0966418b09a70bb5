/*
 * Exposes a browser-automation service to the agent as one tool, choosing a service call from the
 * 'action' argument and turning each resulting page state into a text result. execute checks the
 * arguments for the chosen action and, for page actions, first makes sure a session exists through
 * ensureSessionOrAutoOpen. It then passes the returned state to formatState. Exceptions thrown
 * anywhere inside the dispatch become error results, so the caller gets a ToolResult instead of an
 * exception.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess
import com.garlalin.agent.android.web.BrowserAutomationState
import com.garlalin.agent.android.web.WebAutomationService
import kotlinx.serialization.json.JsonObject

/**
 * web_automate — interactive browser automation.
 *
 * Every page action returns a fresh snapshot of state: the DOM with
 * interactive elements indexed [0], [1], ... plus a screenshot when available.
 *
 * If no session is open when an action that needs one is called, a session is
 * opened from `url` when given; otherwise the call fails with an error telling
 * the agent to call `open` first.
 */
class WebAutomateTool(
    private val service: WebAutomationService,
) : AndroidAgentTool {

    /**
     * The enum lists the same eight actions that execute's when handles, and the else branch's
     * message repeats them. Any new action has to be added in all three places.
     */
    override val definition = ToolDefinition(
        name = "web_automate",
        description = "Control a browser interactively. Start with action='open' and url, " +
                "then use click/type/select/scroll/state/js/close. Each state returns " +
                "indexed [N] interactive elements plus a screenshot.",
        parameters = ToolParameters(
            properties = mapOf(
                "action" to ToolProperty(
                    "string",
                    "Action: open, click, type, select, scroll, state, js, close",
                    enum = listOf("open", "click", "type", "select", "scroll", "state", "js", "close"),
                ),
                "url" to ToolProperty(
                    "string",
                    "URL to open. Required for open and accepted for auto-open.",
                ),
                "index" to ToolProperty(
                    "integer",
                    "Element index [N] from the returned DOM.",
                ),
                "text" to ToolProperty(
                    "string",
                    "Text to type, option text to select, or JavaScript code.",
                ),
                "direction" to ToolProperty("string", "Scroll direction: up or down."),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // This check runs outside runCatching, so a missing action gets its own message without
        // the 'web_automate(...)' prefix.
        val action = arguments.string("action") ?: return "Missing 'action' parameter.".toolError()
        // runCatching is inline, so each early 'return ...toolError()' inside the when leaves
        // execute directly with that plain message. Anything that is thrown, including the error()
        // in ensureSessionOrAutoOpen, goes to getOrElse instead.
        return runCatching {
            when (action) {
                "open" -> {
                    // A blank URL counts as missing and is rejected before the service is called.
                    val url = arguments.string("url")?.takeIf { it.isNotBlank() }
                        ?: return "'open' requires 'url'.".toolError()
                    formatState(service.open(url), "Opened ${arguments.string("url")}")
                }

                "click" -> {
                    // A session is opened before the index is checked. A call with 'url' but no
                    // 'index' therefore opens the page and still returns the "requires 'index'"
                    // error.
                    ensureSessionOrAutoOpen(arguments)
                    val index = arguments.int("index")
                        ?: return "'click' requires 'index'.".toolError()
                    formatState(service.click(index), "Clicked element [$index]")
                }

                "type" -> {
                    ensureSessionOrAutoOpen(arguments)
                    val index = arguments.int("index")
                        ?: return "'type' requires 'index'.".toolError()
                    val text = arguments.string("text")
                        ?: return "'type' requires 'text'.".toolError()
                    formatState(service.type(index, text), "Typed into element [$index]")
                }

                "select" -> {
                    ensureSessionOrAutoOpen(arguments)
                    val index = arguments.int("index")
                        ?: return "'select' requires 'index'.".toolError()
                    val option = arguments.string("text")
                        ?: return "'select' requires 'text' (option text).".toolError()
                    formatState(service.select(index, option), "Selected '$option' in element [$index]")
                }

                "scroll" -> {
                    ensureSessionOrAutoOpen(arguments)
                    // Any direction other than the default "down" is passed to the service
                    // unchanged. This code does not check it against up or down.
                    val direction = arguments.string("direction") ?: "down"
                    formatState(service.scroll(direction), "Scrolled $direction")
                }

                "js" -> {
                    ensureSessionOrAutoOpen(arguments)
                    val code = arguments.string("text")
                        ?: return "'js' requires 'text' (JavaScript code).".toolError()
                    val result = service.runJavaScript(code)
                    // JavaScript results are returned without a page snapshot, so they get no DOM
                    // and no screenshot.
                    toolSuccess("**JS Result:** $result")
                }

                "state" -> {
                    ensureSessionOrAutoOpen(arguments)
                    formatState(service.state(true), "Current state")
                }

                "close" -> {
                    // close is called whether or not a session is open.
                    service.close()
                    toolSuccess("Browser session closed.")
                }

                else -> (
                    "Unknown action '$action'. Use: open, click, type, select, scroll, state, js, close."
                ).toolError()
            }
        }.getOrElse { error ->
            "web_automate($action): ${error.message ?: error}".toolError()
        }
    }

    /**
     * Returns at once when a session is already open, so a 'url' sent with a later action does not
     * navigate anywhere. With no session and no non-blank url, error() throws, and execute reports
     * the message as 'web_automate(<action>): No browser session...'.
     */
    private suspend fun ensureSessionOrAutoOpen(arguments: JsonObject) {
        if (service.isOpen()) return
        val url = arguments.string("url")?.takeIf { it.isNotBlank() }
            ?: error("No browser session. Call web_automate with action='open' and url='https://example.com' first.")
        service.open(url)
    }

    private fun formatState(state: BrowserAutomationState, action: String): ToolResult {
        // A DOM of 10000 characters keeps its first 6000 and gets the notice appended. One of
        // exactly 6000 characters is left as it is.
        val dom = if (state.dom.length > 6000) {
            // Truncate long DOM output
            state.dom.take(6000) + "\n\n[DOM truncated at 6000 chars - scroll or use js for targeted extraction]"
        } else {
            state.dom
        }
        // trimIndent runs after interpolation, so the lines of the DOM text are included when it
        // works out the common indent to remove.
        val text = """
            **Action:** $action
            **URL:** ${state.url}
            **Title:** ${state.title}
            
            ## Page DOM
            Elements marked [N] are interactive.
            
            $dom
        """.trimIndent()
        // With a screenshot, the result is built directly so the image can be attached. Otherwise
        // only the text is returned.
        return if (state.screenshot != null) {
            // Attach the screenshot to the result
            ToolResult(
                content = text,
                isError = false,
                images = listOf(state.screenshot),
            )
        } else {
            toolSuccess(text)
        }
    }
}

/**
 * Turns a message string into an error result, letting execute write "...".toolError().
 */
private fun String.toolError(): ToolResult = toolError(this)
