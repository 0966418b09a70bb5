/*
 * Drives MainActivity's Compose UI end to end, one scenario per test: installing a skill found by
 * store search, pairing the mesh in both directions with a second DeviceMeshManager acting as the
 * desk, signing in to a channel relay and opening a delivered chat, and submitting a rendered form
 * back to the agent. Every test except the canvas one starts a ServerStandIn on port 0, so it gets
 * a free port. It then calls signedIn before launching the activity, so the app starts with a
 * token already stored. Once the activity is up, pointAt types that server's URL into the settings
 * screens, and each test continues from the settings home.
 */
package com.garlalin.agent.android

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onChildAt
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.account.OkHttpAuthSessionApi
import com.garlalin.agent.android.mesh.DeviceMeshManager
import com.garlalin.agent.android.mesh.JsonFileMeshStore
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.AutoApproveCondition
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import standin.ServerStandIn

/** The store, mesh, channels and agent canvas jobs through MainActivity, against the server stand-in. */
class SurfacesJobsTest : AppUiTest() {
    /**
     * Polls for up to 15 seconds until at least one node carries the tag. The node does not need
     * to be visible or unique.
     */
    private fun waitForTag(tag: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Matches only the whole text of a node, because hasText defaults to substring = false.
     */
    private fun waitForShown(text: String) = compose.waitUntil(15_000) { compose.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Counts substring matches, but only under the chat-screen node, so the same text shown
     * anywhere else is not counted. A count of 2 waits for a second sighting.
     */
    private fun waitForInChat(text: String, count: Int = 1) = compose.waitUntil(15_000) {
        compose.onAllNodes(hasText(text, substring = true) and hasAnyAncestor(hasTestTag("chat-screen"))).fetchSemanticsNodes().size >= count
    }

    /** Signed in on the stand-in earlier; returns the account's token. */
    private fun signedIn(backend: ServerStandIn): String {
        // The account is registered directly through the API rather than the UI, and its token is
        // written into the settings store before any activity starts.
        setUpEarlier()
        // The base URL is a lambda, so it is read from the running server at call time.
        val token = runBlocking { OkHttpAuthSessionApi({ backend.baseUrl() }).register("ada@example.org", "pw").token }
        // copy keeps every other stored setting and only replaces authToken.
        AppEnvironment.settingsStore.update { it.copy(authToken = token) }
        return token
    }

    /** From the chat, as a user does: settings, the server URL on the providers screen, back to the settings home. */
    private fun pointAt(backend: ServerStandIn) {
        compose.onNodeWithTag("app-settings").performClick()
        row(text(R.string.settings_change_provider))
        // performTextReplacement overwrites whatever URL the field already holds instead of
        // appending to it. performScrollTo brings the field into view first.
        compose.onNodeWithTag("server-url").performScrollTo().performTextReplacement(backend.baseUrl())
        compose.onNodeWithTag("server-save").performScrollTo().performClick()
        // Returning to the settings home matters because each test's next row call starts from
        // there.
        compose.onNodeWithTag("settings-back").performClick()
    }

    @Test
    fun storeSearchInstallsASkillFromTheCatalogueAndItIsEnabled(): Unit = ServerStandIn.start(0).use { backend ->
        signedIn(backend)
        ActivityScenario.launch(MainActivity::class.java).use {
            pointAt(backend)
            row(text(R.string.skills_title))
            row(text(R.string.skills_browse_store))
            // The full catalogue, which includes this entry, must be loaded before searching, or
            // the next wait could pass before the search has taken effect.
            waitForShown("Trip planner") // the catalogue as the store opens
            compose.onNodeWithTag("store-search").performTextInput("recipe")
            compose.onNodeWithTag("store-search").performImeAction()
            // The catalogue entry disappearing is the sign that the search results have replaced
            // the full list. Only then is the install button of the result clicked.
            compose.waitUntil(15_000) { compose.onAllNodes(hasText("Trip planner")).fetchSemanticsNodes().isEmpty() }
            compose.onNodeWithTag("store-install-skill-2").performClick()
            // The install button is replaced by an uninstall button for the same skill id once
            // installing succeeds.
            waitForTag("store-uninstall-skill-2")
            // Back goes through the activity's back dispatcher, the same way a system back gesture
            // does.
            it.onActivity { activity -> activity.onBackPressedDispatcher.onBackPressed() }
            row(text(R.string.skills_title))
            // The toggle's tag is built from the skill's display name. assertIsOn checks that the
            // newly installed skill starts enabled.
            compose.onNodeWithTag("skill-toggle:Recipe coach").performScrollTo().assertIsOn()
        }
    }

    /** A second device on the same account, its mesh manager built as DeviceMeshTest builds one. */
    private fun desk(backend: ServerStandIn, token: String, scope: CoroutineScope) = DeviceMeshManager(
        JsonFileMeshStore(File(RuntimeEnvironment.getApplication().cacheDir, "desk/mesh.json")), { backend.baseUrl() }, { token },
        { emptyList() }, { name, _ -> error("no tool $name") }, { "Desk PC" }, { MeshDeviceType.DESKTOP }, scope = scope,
    )

    @Test
    fun meshPairsWithAPastedPayloadAndShowsThePeer(): Unit = ServerStandIn.start(0).use { backend ->
        val token = signedIn(backend)
        // SupervisorJob keeps one failing child coroutine of the desk from cancelling the others.
        // The scope is cancelled once the activity is closed.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val desk = desk(backend, token, scope)
        // The desk starts pairing first, which yields the QR string shown to the phone and the
        // pairing id it polls with.
        val pairing = runBlocking { desk.initiatePairing() }
        ActivityScenario.launch(MainActivity::class.java).use {
            pointAt(backend)
            row(text(R.string.settings_mesh_title))
            // The QR string is pasted in as a user would paste a scanned payload.
            compose.onNodeWithTag("mesh-qr-draft").performTextReplacement(pairing.qrString)
            compose.onNodeWithTag("mesh-paste-payload").performScrollTo().performClick()
            // The phone counts as paired before the desk knows it. The desk only learns of it on
            // its next status poll.
            compose.waitUntil(15_000) { AppEnvironment.meshSnapshot().isPaired }
            runBlocking { desk.pollPairingStatus(pairing.pairingId) } // the desk learns of the pairing and joins the mesh
            // The peer only shows as online after the desk's poll has made it join the mesh.
            compose.waitUntil(15_000) { AppEnvironment.meshSnapshot().hasOnlinePeer }
            compose.onNodeWithText("Back").performClick()
            row(text(R.string.settings_mesh_title))
            // The peer appears under the display name that the desk's name provider returns.
            waitForShown("Desk PC")
            compose.onNodeWithText(text(R.string.mesh_peer_online)).assertExists()
        }
        scope.cancel()
    }

    @Test
    fun meshPairingStartedHereIsCompletedByTheOtherDeviceFromWhatTheScreenShows(): Unit = ServerStandIn.start(0).use { backend ->
        val token = signedIn(backend)
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        val desk = desk(backend, token, scope)
        ActivityScenario.launch(MainActivity::class.java).use {
            pointAt(backend)
            row(text(R.string.settings_mesh_title))
            // Here the phone starts pairing instead, the reverse of the previous test.
            compose.onNodeWithTag("mesh-start-pairing").performScrollTo().performClick()
            waitForTag("mesh-pairing-payload")
            // The Text semantics property is a list of annotated strings. Joining them gives the
            // exact payload the screen displays.
            val shown = compose.onNodeWithTag("mesh-pairing-payload").fetchSemanticsNode().config[SemanticsProperties.Text].joinToString("")
            runBlocking { desk.completePairing(shown) } // the desk scans or pastes it
            // The phone learns that the desk completed pairing only when it checks the pairing
            // status.
            compose.onNodeWithText(text(R.string.mesh_check_pairing_status)).performScrollTo().performClick()
            // Both managers must see an online peer, so pairing is checked from both ends.
            compose.waitUntil(15_000) { AppEnvironment.meshSnapshot().hasOnlinePeer && desk.snapshot().hasOnlinePeer }
            compose.onNodeWithText("Back").performClick()
            row(text(R.string.settings_mesh_title))
            waitForShown("Desk PC")
        }
        scope.cancel()
    }

    @Test
    fun relaySignInConnectsABotChannelAndOpensOneOfItsChatsAsAConversation(): Unit = ServerStandIn.start(0).use { backend ->
        signedIn(backend)
        // The relay is set up so that signing in with this phone number also asks for this
        // password after the code step.
        backend.channels().telegramPassword("+15550001234", "hunter2")
        ActivityScenario.launch(MainActivity::class.java).use {
            pointAt(backend)
            compose.onNodeWithTag("settings-extensions").performScrollTo().performClick()
            compose.onNodeWithTag("extensions-connections-tab").performClick()
            row(text(R.string.extensions_active))
            waitForShown(text(R.string.channels_use_phone))
            row(text(R.string.channels_use_phone))
            compose.onNodeWithTag("channels-phone").performTextInput("+15550001234")
            row(text(R.string.channels_send_code))
            // Each waitForTag lets the next step's field appear only after the previous request
            // has returned.
            waitForTag("channels-code")
            compose.onNodeWithTag("channels-code").performTextInput("01234")
            row(text(R.string.channels_verify_code))
            waitForTag("channels-password")
            compose.onNodeWithTag("channels-password").performTextInput("hunter2")
            row(text(R.string.channels_submit_password))
            // The view-chats control appears once the relay sign-in has finished.
            waitForTag("channels-view-chats")

            row("Telegram Bot")
            // The field's tag comes from the channel type's field key, bot_token.
            compose.onNodeWithTag("channel-field-bot_token").performScrollTo().performTextInput("123:abc")
            compose.onNodeWithTag("channel-connect").performScrollTo().performClick()
            // Connecting is asynchronous, so the test waits for the registry store to hold a
            // config before reading it.
            compose.waitUntil(15_000) { AppEnvironment.channelRegistryStore.snapshot().configs.isNotEmpty() }
            // single fails unless exactly one channel config was saved.
            val bot = AppEnvironment.channelRegistryStore.snapshot().configs.single()
            // Delivers a message into chat "555" of the connected bot, as if an outside user had
            // written it.
            backend.channels().deliver(bot.id, "555", "Grace", "Do you ship abroad?")
            waitForTag("channel-${bot.id}")
            // The first child of the channel's node is clicked to open its list of chats.
            compose.onNodeWithTag("channel-${bot.id}").performScrollTo().onChildAt(0).performClick()
            waitForTag("channel-chat-555")
            compose.onNodeWithTag("channel-chat-555").performScrollTo().performClick()
            waitForText("Do you ship abroad?")
        }
    }

    @Test
    fun renderUiResultShowsAsACanvasAndAFormSubmitReachesTheAgent() {
        // This test needs no server, because the tool result is shown from the conversation
        // itself.
        setUpEarlier()
        // With an Always rule for render_ui, the tool call runs without an approval prompt.
        AppEnvironment.approvalManager.addAutoApproveRule("render_ui", AutoApproveCondition.Always) // approved and remembered earlier
        val spec = """{"type":"form","id":"booking","action":"book","title":"Book a table","children":[{"type":"input","id":"name","label":"Name"}]}"""
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-new").performClick()
            // JsonPrimitive quotes and escapes the spec, so it becomes a JSON string value inside
            // the outer arguments object rather than a nested object.
            send("""tool: render_ui {"spec":${JsonPrimitive(spec)}}""")
            waitForInChat("Tool result:")
            compose.onNodeWithTag("chat-overflow").performClick()
            compose.onNodeWithTag("chat-overflow-open-canvas").performClick()
            // Tags are built from the spec: the field tag uses the input id "name", and the submit
            // tag uses the form id "booking".
            compose.onNodeWithTag("a2ui-field-name").performTextInput("Ada")
            compose.onNodeWithTag("a2ui-submit-booking").performClick()
            // The event line is built from the spec: action "book", the node is the form id
            // "booking", and the value is the field values keyed by input id. The wait needs at
            // least two chat nodes containing it.
            waitForInChat("""UI event: book [node: booking] [value: {"name":"Ada"}]""", 2)
        }
    }
}
