/*
 * Walks from the settings home to every SettingsDestination by clicking a recorded path, checks
 * that a marker only that screen shows is present while the home's marker is absent, then presses
 * system back and checks the home is back. routes maps each destination to its path and marker in
 * the key syntax node parses, and getValue fails the test for any destination missing from the
 * map, so every new destination needs a route. A ServerStandIn is started first and saved as the
 * custom server URL, and SUBSCRIPTION runs last because its path changes the active provider.
 */
package com.garlalin.agent.android

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.settings.SettingsDestination
import com.garlalin.agent.android.ui.settings.SettingsDestination.*
import org.junit.Assert.assertTrue
import org.junit.Test
import standin.ServerStandIn

/** Every settings destination opens its own screen from the settings home, and back returns there. */
class SettingsDestinationsTest : AppUiTest() {
    /** "#tag", "~part of a text" or a text, outside the drawer. */
    private fun node(key: String) = when (key.first()) {
        '#' -> hasTestTag(key.drop(1))
        '~' -> hasText(key.drop(1), substring = true)
        else -> hasText(key)
    } and !hasAnyAncestor(hasTestTag("drawer"))

    /**
     * Checks once, without waiting, whether any node outside the drawer matches the key.
     */
    private fun shown(key: String) = compose.onAllNodes(node(key)).fetchSemanticsNodes().isNotEmpty()

    /**
     * The explicit Unit return type is needed because the expression body would otherwise return
     * the result of use.
     */
    @Test
    fun everyDestinationOpensItsScreenAndBackReturnsToTheHome(): Unit = ServerStandIn.start(0).use { backend ->
        setUpEarlier()
        // The heartbeat row begins several paths, so its label is read once.
        val heartbeat = text(R.string.settings_heartbeat)
        // Rows (or "#tags") from the home to each destination, and what only its screen shows.
        val routes = mapOf(
            PROVIDERS to (listOf(text(R.string.settings_change_provider)) to "#provider:custom-openai-default"),
            // The account screen is offered while the app's own server is the provider.
            SUBSCRIPTION to (listOf(text(R.string.settings_change_provider), "#provider:proxy-default", "#provider-save-activate",
                "#settings-back", text(R.string.settings_spectrion_pro_sign_in)) to "#account-submit"),
            PERSONALIZATION to (listOf(text(R.string.settings_persona)) to "~Max Tool Iterations"),
            EXTENSIONS to (listOf(text(R.string.extensions_title)) to "#extensions-connections-tab"),
            STORE to (listOf(text(R.string.skills_title), text(R.string.skills_browse_store)) to "#store-search"),
            CAPABILITIES to (listOf(text(R.string.settings_capabilities)) to "Tools"),
            CAPABILITY_PROVIDERS to (listOf(text(R.string.settings_provider_settings)) to "#capability:vision"),
            EVOLUTION to (listOf(text(R.string.settings_evolution)) to "#evolution-locked"),
            USAGE to (listOf(text(R.string.settings_usage)) to text(R.string.settings_usage)),
            BRIEFING to (listOf(heartbeat, text(R.string.settings_briefing)) to text(R.string.briefing_enable)),
            SCHEDULED_TASKS to (listOf(text(R.string.scheduled_tasks)) to text(R.string.settings_scheduled_tasks)),
            WORKFLOWS to (listOf(heartbeat, text(R.string.settings_workflows)) to "#workflow-create"),
            PROACTIVE_TOOLS to (listOf("~${text(R.string.autonomous_running_tasks)} (") to text(R.string.proactive_desc)),
            MEMORY_DASHBOARD to (listOf("~${text(R.string.settings_memory_chunks)} (") to text(R.string.memory_db_size)),
            MESH to (listOf(text(R.string.settings_mesh_title)) to "#mesh-start-pairing"),
            CHANNELS to (listOf(text(R.string.extensions_title), "#extensions-connections-tab", text(R.string.extensions_active)) to text(R.string.settings_channels)),
            WAKE_WORD to (listOf(text(R.string.settings_voice_mode)) to "#wake-word-toggle"),
            FILES to (listOf(text(R.string.settings_shared_folder)) to "#uploaded-files-screen"),
            LANGUAGE to (listOf(text(R.string.settings_language)) to "Русский"),
            DIAGNOSTICS to (listOf(text(R.string.self_diagnostics)) to "#settings-destination:DIAGNOSTICS"),
            WHATS_NEW to (listOf(text(R.string.settings_whats_new)) to text(R.string.settings_whats_new)),
            TOOLS_MANAGEMENT to (listOf(text(R.string.extensions_manage_tools)) to "Tools Management"),
            SKILLS to (listOf(text(R.string.skills_title)) to text(R.string.skills_browse_store)),
            MCP to (listOf(text(R.string.settings_mcp_servers)) to "#mcp-add"),
            CREDENTIALS to (listOf(text(R.string.creds_title)) to text(R.string.creds_title)),
            HEARTBEAT to (listOf(heartbeat) to text(R.string.settings_watchdog_subtitle)),
            KNOWLEDGE_BASE to (listOf(text(R.string.settings_document_library)) to "#kb-import"),
            USER_PROFILE to (listOf("Patron Profili") to text(R.string.persona_your_name)),
            LICENSES to (listOf(text(R.string.settings_licenses)) to "#settings-destination:LICENSES"),
        )
        // Points the custom server URL at the local server and clears the saved token before the
        // activity starts.
        AppEnvironment.settingsStore.update { it.copy(customServerUrl = backend.baseUrl(), authToken = null) }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onNodeWithTag("app-settings").performClick()
            // The dismiss text tells the home apart from a destination: it must be absent on each
            // destination and present again after back.
            val home = text(R.string.dismiss)
            // The account screen last: choosing the app's server hides the rows of a user's own provider.
            (SettingsDestination.entries - SUBSCRIPTION + SUBSCRIPTION).forEach { destination ->
                val (path, mark) = routes.getValue(destination)
                // Example: BRIEFING clicks the heartbeat row, then the briefing row, and its
                // marker is the briefing_enable text.
                path.forEach { step ->
                    // Home rows are scrolled to; tagged controls (tabs, the provider list's top) are on screen.
                    if (step.startsWith("#")) compose.onNode(node(step)).performClick()
                    else compose.onAllNodes(node(step) and hasClickAction()).onFirst().performScrollTo().performClick()
                    // Letting the UI settle after each click lets the screen it opened finish
                    // composing before the next step looks up nodes.
                    compose.waitForIdle()
                }
                assertTrue("$destination shows $mark", shown(mark) && !shown(home))
                // System back is sent through the activity's dispatcher on the activity thread, as
                // a user's back press would be.
                scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
                compose.waitForIdle()
                assertTrue("back from $destination", shown(home))
            }
        }
    }
}
