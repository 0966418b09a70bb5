/*
 * Runs MainActivity through ActivityScenario against the shared AppEnvironment and checks settings
 * screens that show what the agent's tools left behind. One test has the agent schedule a task and
 * spawn a sub-agent, then cancels the task and clears sub-agent history from settings. Another
 * starts and stops a scripted proactive tool from its screen, and a third publishes a skill to a
 * local server through the view model. Waits poll both AppEnvironment's services and the compose
 * tree.
 */
package com.garlalin.agent.android.ui.settings

import android.Manifest
import android.os.Looper
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.AppUiTest
import com.garlalin.agent.android.MainActivity
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.AutoApproveCondition
import com.garlalin.agent.android.state.ScriptedToolDefinition
import com.garlalin.agent.android.tools.ProactiveToolStatus
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import com.garlalin.agent.android.ui.AppRootViewModel
import com.garlalin.agent.android.ui.MarketplaceSkillPublishRequest
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServerStandIn

/** Settings screens fed by what the agent's tools keep (scheduled tasks, sub-agent sessions, proactive tools), and the store's publishing. */
class SettingsScreensTest : AppUiTest() {
    /**
     * Texts come from the app's resources, so lookups follow whatever the strings say.
     */
    private fun string(id: Int) = RuntimeEnvironment.getApplication().getString(id)

    /**
     * Conversations filed under "__session__", which the test treats as the sub-agent's sessions,
     * apart from the chat itself.
     */
    private fun sessions() = AppEnvironment.repository.snapshotConversations().filter { it.folder == "__session__" }

    @Test
    fun aTaskTheAgentSchedulesIsListedAndCancelledAndClearingSubagentHistoryDeletesItsSessions() {
        setUpEarlier()
        // Granted on the shadow application before launch, so any check of the notification
        // permission during the run sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Both tools were approved and remembered earlier.
        listOf("schedule_task", "sessions_spawn").forEach { AppEnvironment.approvalManager.addAutoApproveRule(it, AutoApproveCondition.Always) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-new").performClick()
            // One message with two tool lines, each a tool name followed by its JSON arguments.
            // The auto-approve rules added above let both run without an approval prompt.
            send(
                "tool: schedule_task {\"action\":\"schedule\",\"title\":\"Water the plants\",\"delay_hours\":2,\"repeat_interval\":\"daily\"}\n" +
                    "tool: sessions_spawn {\"task\":\"look up the forecast\"}",
            )
            // Waits for both effects: a session holding at least two messages, and at least one
            // scheduled task.
            compose.waitUntil(15_000) { sessions().any { s -> s.messages.size >= 2 } && AppEnvironment.scheduledTaskService.list().isNotEmpty() }

            compose.onNodeWithTag("app-settings").performClick()
            compose.onNodeWithText(string(R.string.scheduled_tasks)).performScrollTo().performClick()
            compose.onNodeWithText("Water the plants").assertExists()
            // Cancelling the only task leaves the empty-list text on screen and an empty list in
            // the service.
            compose.onNodeWithText(string(R.string.cancel)).performClick()
            compose.onNodeWithText(string(R.string.tasks_no_tasks)).assertExists()
            check(AppEnvironment.scheduledTaskService.list().isEmpty())

            compose.onNodeWithText("Back").performClick()
            compose.onNodeWithText(string(R.string.settings_clear_subagent)).performScrollTo().performClick()
            compose.onNodeWithText(string(R.string.clear)).performClick()
            // Clearing is confirmed in a dialog and may finish later, so the test waits for the
            // sessions to go and then checks that other conversations remain.
            compose.waitUntil(15_000) { sessions().isEmpty() }
            check(AppEnvironment.repository.snapshotConversations().isNotEmpty()) // the chat itself stays
        }
    }

    @Test
    fun aProactiveToolStartsAndStopsFromItsScreen() {
        setUpEarlier()
        AppEnvironment.scriptedToolStore.createTool(
            ScriptedToolDefinition(
                name = "price_watch", description = "Watches a price", script = "'ok'", createdAt = "2026-01-01T00:00:00Z",
                mode = "proactive", proactiveIntervalSeconds = 3600,
            ),
        )
        // Null until the manager holds stats for the tool.
        fun status() = AppEnvironment.proactiveToolManager.snapshotStats()["price_watch"]?.status
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-settings").performClick()
            // Matched by substring, so extra text on the entry does not stop the match.
            compose.onNode(hasText(string(R.string.autonomous_running_tasks), substring = true)).performScrollTo().performClick()
            compose.onNodeWithText("Watches a price").assertExists()
            compose.onNodeWithText("▶").performScrollTo().performClick()
            // Start and stop resume on the main looper, which waitUntil alone does not run under Robolectric.
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); status() == ProactiveToolStatus.RUNNING && compose.onAllNodes(hasText("⏹")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("⏹").performScrollTo().performClick()
            // As with starting, the wait needs both the STOPPED status and the ▶ glyph back, so
            // the screen has caught up with the manager before the test ends.
            compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); status() == ProactiveToolStatus.STOPPED && compose.onAllNodes(hasText("▶")).fetchSemanticsNodes().isNotEmpty() }
        }
    }

    @Test
    fun aSkillPublishedFromTheStoreGoesToTheMarketplaceReview() {
        val community = ServerStandIn.start(0)
        initialize()
        val before = AppEnvironment.settingsStore.snapshot()
        // Registers an account on the local server first so the publish call carries a real token.
        // The settings then point the app at that server.
        val token = runBlocking { OkHttpAuthSessionApi({ community.baseUrl() }).register("publisher@example.org", "pw").token }
        AppEnvironment.settingsStore.update { it.copy(authToken = token, customServerUrl = community.baseUrl()) }
        val store = ViewModelStore()
        val vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java]
        vm.publishSkill(MarketplaceSkillPublishRequest(name = "Haiku", description = "Answers in haiku", instructions = "Reply as a haiku."))
        val deadline = System.currentTimeMillis() + 15_000
        // Polls for the exact status text, and a failure message prints the whole store state.
        while (vm.uiState.value.store.statusMessage != "Haiku published for pending review.") {
            check(System.currentTimeMillis() < deadline) { "not published: ${vm.uiState.value.store}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Clears the view model and restores the earlier token and server URL so that later tests
        // start from the settings they had.
        store.clear()
        AppEnvironment.settingsStore.update { it.copy(authToken = before.authToken, customServerUrl = before.customServerUrl) }
        community.close()
    }
}
