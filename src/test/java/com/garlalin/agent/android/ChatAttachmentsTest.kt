package com.garlalin.agent.android

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.exportAsMarkdown
import com.garlalin.agent.android.core.model.exportAsText
import com.garlalin.agent.android.document.ConversationPdfExporter
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.tools.PdfService
import com.garlalin.agent.android.ui.AppRootViewModel
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServerStandIn

/** Composer attachments, the chat's overflow menu and the per-chat settings sheet, through MainActivity. */
class ChatAttachmentsTest : AppUiTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * AppEnvironment outlives a test, so it is built anew on this test's application (as AppEnvironmentTest
     * does); so are FileProvider's cached roots, which would point at an earlier test's files dir.
     */
    @Before
    fun freshEnvironment() {
        val fields = AppEnvironment::class.java
        (fields.getDeclaredField("environmentScope").apply { isAccessible = true }.get(null) as CoroutineScope)
            .coroutineContext.cancelChildren()
        fields.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    /** The environment stays for later tests: it no longer points them at this test's closed server. */
    @After
    fun signOut() = AppEnvironment.settingsStore.update { it.copy(customServerUrl = null, authToken = null) }

    private fun shown(part: String) =
        compose.onAllNodes(hasText(part, substring = true) and hasAnyAncestor(hasTestTag("chat-screen"))).fetchSemanticsNodes().size

    private fun active() = AppEnvironment.repository.snapshotConversations().maxBy { it.updatedAt }

    /** Picks an attach-menu item; the activity that opens answers with [answer]'s result. */
    private fun attach(scenario: ActivityScenario<MainActivity>, item: String, answer: (Intent) -> Intent) {
        compose.onNodeWithTag("composer-attach").performClick()
        compose.onNodeWithTag(item).performClick()
        lateinit var activity: Activity
        scenario.onActivity { activity = it }
        compose.waitUntil(15_000) { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer(request))
        compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("composer-attachment")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun photoFileAndVoiceNoteTranscribedByTheServerReachTheTurn() = ServerStandIn.start(0).use { appServer ->
        setUpEarlier()
        // The app's server set as the custom server URL in settings, and an account there (speech-to-text needs it).
        ViewModelStore().also { store ->
            ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java]
                .saveCustomServerUrl(appServer.baseUrl())
        }.clear()
        runBlocking { AppEnvironment.authSessionManager.register("ada@example.org", "secret") }
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val photo = byteArrayOf(-1, -40, -1, -32, 0, 16)
        val notes = File(app.cacheDir, "notes.txt").apply { writeText("Inverters: check yearly.") }

        val older = ActivityScenario.launch(MainActivity::class.java)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            // An older screen that goes after this one opened leaves this one's pickers working.
            older.close()
            compose.onNodeWithTag("chat-new").performClick()
            attach(scenario, "composer-attach-camera") { request ->
                // The camera app writes the picture where it was asked to.
                val target = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
                File(app.filesDir, "Camera/${target.lastPathSegment}").writeBytes(photo)
                Intent()
            }
            attach(scenario, "composer-attach-file") { Intent().setData(Uri.fromFile(notes)) }
            send("What do these show?")
            // The file reaches the model as a text part, which the stand-in echoes.
            compose.waitUntil(15_000) { shown("[File attachment: notes.txt (24 bytes).") >= 1 }
            val sent = active().messages.first { it.role == MessageRole.USER }.contentBlocks
            val image = sent.filterIsInstance<MessageContentBlock.ImagePath>().single()
            assertArrayEquals(photo, File(image.path).readBytes())

            compose.onNodeWithTag("composer-voice").performClick()
            compose.onNodeWithTag("voice-overlay-record").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Stop")).fetchSemanticsNodes().isNotEmpty() }
            // What the microphone recorded (MediaRecorder writes nothing under Robolectric).
            File(app.filesDir, "Recordings/voice_note.m4a").writeBytes("\u0000\u0000\u0000\u0018ftypM4A ".toByteArray())
            compose.onNodeWithTag("voice-overlay-record").performClick()
            compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag("voice-overlay-use")).fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("voice-overlay-use").performClick()
            compose.onNodeWithTag("chat-send").performClick()
            val transcript = "Transcript of 12 bytes of audio/mp4 (en)."
            compose.waitUntil(15_000) { active().messages.any { it.role == MessageRole.ASSISTANT && it.textContent.startsWith(transcript) } }
            val voiceNote = active().messages.last { it.role == MessageRole.USER }.contentBlocks
            assertEquals(transcript, voiceNote.filterIsInstance<MessageContentBlock.Audio>().single().transcription)
        }
    }

    @Test
    fun overflowMenuCopiesSharesAndClearsMemoryAndChatSettingsShapeTheNextTurn() {
        setUpEarlier()
        AppEnvironment.memoryStore.store("The user takes tea at five.", listOf("habit"), 0.5)
        // The device's share sheet, so the app's chooser resolves.
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_CHOOSER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "android"; name = "ChooserActivity" } },
        )
        fun menu(item: String) {
            compose.onNodeWithTag("chat-overflow").performClick()
            compose.onNodeWithTag(item).performClick()
            compose.waitForIdle()
        }
        // Robolectric has no native PdfDocument, so the exporter's PdfService writes the text it is given.
        val pdf = object : PdfService {
            override suspend fun extractText(file: File) = error("unused")
            override suspend fun info(file: File) = error("unused")
            override suspend fun merge(inputs: List<File>, outputFile: File) = error("unused")
            override suspend fun create(text: String, title: String, outputFile: File) = outputFile.writeText(text)
        }
        AppEnvironment::class.java.getDeclaredField("conversationPdfExporterBacking").apply { isAccessible = true }
            .set(null, ConversationPdfExporter(pdf, File(app.filesDir, "exports/conversations")))
        fun inputTokens() = AppEnvironment.runtime.runStates.value[active().id]?.lastUsage?.inputTokens
        fun shared(): Intent = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!

        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-new").performClick()
            send("tea time")
            // The chat's title says "tea time" too, so the turn's end is read from the run state.
            compose.waitUntil(15_000) { inputTokens() != null && active().messages.any { it.role == MessageRole.ASSISTANT } }

            menu("chat-overflow-copy-text")
            val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertEquals(active().exportAsText(), clip)
            assertTrue(clip.endsWith("User: tea time\n\nAssistant: tea time"))

            menu("chat-overflow-share-markdown")
            assertEquals(active().exportAsMarkdown(), shared().getStringExtra(Intent.EXTRA_TEXT))

            menu("chat-overflow-share-pdf")
            compose.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
            val sharedPdf = shared()
            assertEquals("application/pdf", sharedPdf.type)
            val stream = sharedPdf.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals(active().exportAsText(), File(app.cacheDir, "shared/${stream.lastPathSegment}").readText())

            menu("chat-overflow-clear-memory")
            compose.waitUntil(15_000) { AppEnvironment.memoryStore.list().isEmpty() }

            // Per-chat settings: a long system prompt and isolated memory, then the next turn.
            val before = inputTokens()!!
            val prompt = "You answer about tea. ".repeat(300)
            compose.onNodeWithTag("chat-settings").performClick()
            compose.onNodeWithTag("conversation-settings-system-prompt").performTextReplacement(prompt)
            compose.onNodeWithTag("conversation-memory-isolated").performScrollTo().performClick()
            compose.onNodeWithTag("conversation-settings-save").performScrollTo().performClick()
            compose.waitUntil(15_000) { active().systemPrompt == prompt.trim() }
            assertEquals("isolated", active().memoryMode)
            send("tea time")
            compose.waitUntil(15_000) { inputTokens() != before }
            // The stand-in counts a token per 4 characters of what it received: the prompt's 6,600 characters arrived.
            val after = inputTokens()!!
            assertTrue("$before -> $after", after - before > 1_500)

            compose.onNodeWithTag("chat-settings").performClick()
            compose.onNodeWithTag("conversation-settings-model").performTextReplacement("gpt-4.1")
            compose.onNodeWithTag("conversation-settings-save").performScrollTo().performClick()
            compose.waitUntil(15_000) { active().modelOverride == "gpt-4.1" }
            send("more tea")
            // The stand-in serves only gpt-4o, so the next turn asked for the chat's model.
            compose.waitUntil(15_000) { shown("The model `gpt-4.1` does not exist") >= 1 }
        }
    }
}
