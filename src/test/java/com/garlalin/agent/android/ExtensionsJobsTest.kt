/*
 * Exercises the extensions settings with McpStandIn servers, and the tool approval prompt, by
 * driving MainActivity through test tags. The MCP test adds a server that demands a credential and
 * one that does not, expecting an error for the first and tool names for the second, then
 * disconnects the second through AppEnvironment. The approval test installs an auto-approve rule
 * that cannot match, so the calculator call waits for the user, who denies it.
 */
package com.garlalin.agent.android

import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.AutoApproveCondition
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.McpStandIn

/** The extensions screens and the tool approval prompt through MainActivity. */
class ExtensionsJobsTest : AppUiTest() {
    /**
     * Waits up to 15 s for at least one matching node instead of asserting at once, because these
     * rows appear only after requests to the servers complete.
     */
    private fun has(matcher: androidx.compose.ui.test.SemanticsMatcher) = compose.waitUntil(15_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun mcpServerAddedFromTheExtensionsScreenShowsItsToolsAndOneThatRefusesShowsItsError() = McpStandIn.start(0, null).use { mcp ->
        setUpEarlier()
        // Local helper that fills the name and URL fields and clicks add; both servers are added
        // through it.
        fun add(name: String, url: String) {
            compose.onNodeWithTag("mcp-name").performTextReplacement(name)
            compose.onNodeWithTag("mcp-url").performTextReplacement(url)
            compose.onNodeWithTag("mcp-add").performClick()
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-settings").performClick()
            compose.onNodeWithTag("settings-extensions").performScrollTo().performClick()
            compose.onNodeWithTag("extensions-connections-tab").performClick()
            compose.onNodeWithTag("extensions-add-mcp").performClick()
            // Started and closed inside this block, so this server is gone before the next one is
            // added.
            McpStandIn.start(0, "secret").use { locked ->
                add("locked", locked.baseUrl()) // refuses without its credential
                has(hasTestTag("mcp-error") and hasText("Unauthorized", substring = true))
            }
            add("calc", mcp.baseUrl())
            has(hasText(mcp.baseUrl())) // the connected server's row
            // Leaving and reopening the extensions screen shows the hub, whose tools tab should
            // list a tool name built with the server name "calc".
            compose.onNodeWithText("Back").performClick()
            compose.onNodeWithTag("settings-extensions").performScrollTo().performClick()
            has(hasText("mcp_calc_add")) // its tools in the hub's tools tab
        }
        // The disconnect is called with the same name given to add and must return true.
        assertTrue(AppEnvironment.disconnectMarketplaceMcpServer("calc"))
    }

    @Test
    fun toolThatNeedsApprovalShowsThePromptAndDenyStopsIt() {
        setUpEarlier()
        // A rule that never lets the call through unasked (its arguments never hash to "other").
        AppEnvironment.approvalManager.addAutoApproveRule("calculator", AutoApproveCondition.SameArguments("other"))
        ActivityScenario.launch(MainActivity::class.java).use {
            send("""tool: calculator {"action":"calculate","expression":"6 * 7"}""")
            // The deny button exists only while the approval prompt is shown.
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("approval-deny").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("approval-deny").performClick()
            // A denied call still yields a tool result message stating that it was not approved.
            waitForText("Tool result: Tool call 'calculator' was not approved.")
            compose.onNodeWithTag("approval-deny").assertDoesNotExist()
        }
        // approvalManager lives in the shared AppEnvironment, so the rule is removed once the
        // activity has closed.
        AppEnvironment.approvalManager.removeAutoApproveRule("calculator")
    }
}
