/*
 * Drives MainActivity under Robolectric through the compose rule from AppUiTest and checks that
 * actions on the settings screens reach AppEnvironment's stores and the disk. Each test calls
 * setUpFresh before launching any activity, so the screens read an environment rebuilt for this
 * test. It then walks from the chat to a settings row and finds nodes by text or by test tag.
 * Assertions check both what is shown and the state behind it: the knowledge base, workflow store,
 * memory store, tool catalog, skills, settings and conversation repository. waitUntil with a
 * 15-second limit covers work that finishes after a click.
 */
package com.garlalin.agent.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.AndroidSkillDefinition
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServerStandIn

/** Settings' data screens (knowledge base, workflows, files, memory, tools, skills, voice, data, update) through MainActivity. */
class SettingsDataJobsTest : AppUiTest() {
    /**
     * Robolectric's application; its content resolver serves the picked document, and its filesDir
     * holds the uploaded file that the shared-folder screen lists.
     */
    private val app = RuntimeEnvironment.getApplication()

    /** The earlier run, with AppEnvironment built anew for this test's files dir (the object outlives a test). */
    private fun setUpFresh() {
        val env = AppEnvironment::class.java
        (env.getDeclaredField("environmentScope").apply { isAccessible = true }.get(null) as CoroutineScope).coroutineContext.cancelChildren()
        // setBoolean with a null receiver works because the field is static. The flag is cleared
        // before setUpEarlier runs, so the environment is built anew for this test's files dir.
        env.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        setUpEarlier()
    }

    /** From the chat, as a user: the app bar's settings button, then the home's row [row]. */
    private fun openSettings(row: String) {
        compose.onNodeWithTag("app-settings").performClick()
        open(row)
    }

    /**
     * onNodeWithText needs exactly one node with that exact text. The scroll brings a row that
     * lies below the fold into view before the click.
     */
    private fun open(row: String) = compose.onNodeWithText(row).performScrollTo().performClick()

    private fun back(scenario: ActivityScenario<MainActivity>) {
        // The back press runs on the activity's main thread. Waiting for idle lets the previous
        // screen recompose before the next lookup.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    /** The node [matcher] finds, scrolled into the screen's list (the drawer's list is the other one). */
    private fun scrollTo(matcher: SemanticsMatcher): SemanticsNodeInteraction {
        // onNode fails when more than one node matches, so the drawer's scrollable list is
        // excluded. performScrollToNode then scrolls the remaining list until a child matches.
        compose.onNode(hasScrollAction() and !hasAnyAncestor(hasTestTag("drawer"))).performScrollToNode(matcher)
        // The node is looked up again after the scroll, because in a lazy list it may only exist
        // once it has been scrolled to.
        return compose.onNode(matcher)
    }

    /**
     * Unlike onNodeWithText, this accepts any number of matching nodes and any substring, and it
     * returns false instead of throwing. That makes it usable as a waitUntil condition.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun knowledgeBaseImportsAPickedDocumentListsItAndDeletesIt() {
        setUpFresh()
        val picked = Uri.parse("content://picker.standin/notes.txt")
        // The shadow resolver hands this text back when the app opens the picked URI, so the
        // import reads it without a real document provider.
        shadowOf(app.contentResolver).registerInputStream(picked, "Green tea grows best on misty hills.".byteInputStream())
        val older = ActivityScenario.launch(MainActivity::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // An older screen that goes after this one opened leaves this one's picker working.
            older.close()
            openSettings("Document library")
            compose.onNodeWithTag("kb-import").performClick()
            lateinit var activity: MainActivity
            scenario.onActivity { activity = it }
            // The peek leaves the recorded launch in place, so the next line can still take it.
            compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
            val picker = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
            // Returning RESULT_OK with the URI as data plays the picker's answer back into the
            // activity that launched it.
            shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))

            // Row tags carry the file name, so "notes.txt" gives "kb-doc:notes.txt", and its
            // delete button is "kb-delete:notes.txt".
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("kb-doc:notes.txt").fetchSemanticsNodes().isNotEmpty() }
            assertTrue(shown("Green tea grows best on misty hills."))
            compose.onNodeWithTag("kb-delete:notes.txt").performClick()
            compose.onNodeWithTag("kb-doc:notes.txt").assertDoesNotExist()
            // The list is read from AppEnvironment, so this checks that the delete reached the
            // store and not only the screen.
            assertTrue(AppEnvironment.listKnowledgeBaseDocuments().isEmpty())
        }
    }

    @Test
    fun workflowCreatedEditedAndRunShowsItsResultAndUploadedFilesAreBrowsedAndDeleted() {
        setUpFresh()
        // The shared-folder screen shows paths relative to workspace/uploads, so this file appears
        // as "reports/q1.txt" inside the "reports" folder row.
        val upload = File(app.filesDir, "workspace/uploads/reports/q1.txt").apply { parentFile!!.mkdirs(); writeText("Q1 figures") }
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings("Heartbeat")
            open("Workflows")
            compose.onNodeWithTag("workflow-create").performClick()
            // A new workflow includes a node labelled Done. It is scrolled to in the screen's list
            // and opened for editing.
            scrollTo(hasTestTag("workflow-node:Done")).performClick()
            compose.onNodeWithTag("workflow-node-label").performTextReplacement("All done")
            compose.onNodeWithText("OK").performClick()
            compose.onNodeWithText("Run").performClick()
            // The run output names each node by its kind, so the renamed end node shows as "[End]
            // All done".
            compose.waitUntil(15_000) { shown("[End] All done") }
            assertTrue(shown("[Trigger] Start"))
            compose.onNodeWithText("OK").performClick()
            // single() also checks that exactly one workflow was created.
            assertEquals("All done", AppEnvironment.workflowStore.list().single().nodes.last().label)

            back(scenario)
            open("Shared folder")
            // Clicking the folder row opens the folder, which is what makes its file's row exist.
            compose.onNodeWithTag("file:reports").performClick()
            compose.onNodeWithTag("file:reports/q1.txt").assertExists()
            compose.onNodeWithTag("file-delete:reports/q1.txt").performClick()
            compose.onNodeWithTag("file:reports/q1.txt").assertDoesNotExist()
            // Deleting in the screen removes the file on disk too.
            assertFalse(upload.exists())
        }
    }

    @Test
    fun memoryDashboardShowsStatsClearEmptiesItAndToolAndSkillTogglesChangeWhatTheAgentIsGiven() {
        setUpFresh()
        // With one stored chunk, the settings home row reads "Memory chunks (1)", which is the
        // text opened below.
        AppEnvironment.memoryStore.store("The user likes green tea", listOf("preference"), 0.8)
        AppEnvironment.installMarketplaceSkill(AndroidSkillDefinition(name = "Haiku", description = "Answers in haiku", instructions = "Reply as a haiku."))
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            openSettings("Memory chunks (1)")
            assertTrue(shown("The user likes green tea"))
            open("Clear all")
            // Clearing finishes some time after the click, so the test waits for the text to leave
            // the screen before reading the store.
            compose.waitUntil(15_000) { !shown("The user likes green tea") }
            assertEquals(0, AppEnvironment.memoryStore.stats().totalCount)

            back(scenario)
            open("Manage tools")
            // weather starts inactive, so the click on its row is what turns it on.
            assertFalse(AppEnvironment.toolCatalog.isActive("weather"))
            scrollTo(hasText("weather")).performClick()
            assertTrue(AppEnvironment.toolCatalog.isActive("weather"))

            back(scenario)
            open("Skills")
            compose.onNodeWithTag("skill-toggle:Haiku").performClick()
            // single throws unless exactly one installed skill is named Haiku.
            compose.waitUntil(15_000) { AppEnvironment.listInstalledSkills().single { it.name == "Haiku" }.isEnabled.not() }
            open(text(R.string.skills_add_custom))
            // The two conditions together pick the editable name field rather than any other node
            // that shares its label text.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.skills_fld_name))).performTextReplacement("Limerick")
            // The add button is scrolled into view and checked as displayed before the click.
            compose.onNode(hasText(text(R.string.skills_add)) and hasClickAction()).performScrollTo().assertIsDisplayed().performClick()
            compose.waitUntil(15_000) { AppEnvironment.listInstalledSkills().any { it.name == "Limerick" } }
        }
    }

    @Test
    fun wakeWordIsSavedEvolutionIsGatedConversationsAreDeletedAndAnUpdateIsFound() {
        setUpFresh()
        ServerStandIn.start(0).use { appServer ->
            AppEnvironment.settingsStore.update { it.copy(customServerUrl = appServer.baseUrl()) }
            ActivityScenario.launch(MainActivity::class.java).use { scenario ->
                send("remember this chat")
                waitForText("remember this chat", 2)
                // The ids are taken after the chat exists. The later check then waits until these
                // conversations are gone, without failing on a conversation created afterwards.
                val before = AppEnvironment.repository.snapshotConversations().map { it.id }.toSet()

                openSettings("Voice mode")
                compose.onNodeWithTag("wake-word-toggle").assertIsDisplayed().performClick()
                compose.onNodeWithTag("wake-word-phrase-input").performTextReplacement("Hey Robin")
                // The settings are read straight after the input with no wait, so the toggle and
                // the phrase must both be saved by the time those calls return.
                with(AppEnvironment.settingsStore.snapshot().wakeWordConfig) {
                    assertTrue(isEnabled)
                    assertEquals("Hey Robin", wakePhrase)
                }

                back(scenario)
                open("Evolution")
                compose.onNodeWithTag("evolution-locked").assertExists()
                // While evolution is locked, its enable switch must not be offered.
                compose.onNodeWithTag("evolution-enable").assertDoesNotExist()

                back(scenario)
                open("Delete conversations")
                compose.onNodeWithText("Delete").performClick()
                compose.waitUntil(15_000) { AppEnvironment.repository.snapshotConversations().none { it.id in before } }

                // The release is published before the update screen opens, and the wait below
                // covers a check that finishes later.
                appServer.publishRelease("android", "9.9.0", "1.0.0", "normal", "https://store.example/app", "Faster replies")
                open("Check updates")
                compose.waitUntil(15_000) { shown("Faster replies") }
                assertTrue(shown("9.9.0"))
            }
        }
    }
}
