/*
 * Checks MainActivity's start paths and composer through the UI: onboarding on a new install,
 * sending and the /reset and /think directives, a tool call approved and then revealed via the
 * slash palette, the thinking level reaching a custom provider's request, and deep link, share and
 * shortcut intents on cold starts. The tests use AppUiTest's helpers and AppEnvironment's
 * repository and settings to assert what the screens did. Each launch runs in a use block, so one
 * activity is closed before the next launch or the final assertions.
 */
package com.garlalin.agent.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.runtime.ThinkingLevel
import com.garlalin.agent.android.tools.LocalHttp
import com.garlalin.agent.android.ui.ACTION_SHORTCUT_NEW_CHAT
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The app's start, composer and cold-start entries through MainActivity. */
class MainActivityTest : AppUiTest() {
    @Test
    fun newInstallOnboardsIntoChatAndTheNextStartGoesStraightToChat() {
        // initialize is used here instead of setUpEarlier, and the two flags are then cleared, so
        // the launch starts at onboarding.
        initialize()
        // A new install: nothing set up yet.
        AppEnvironment.settingsStore.update { it.copy(hasCompletedOnboarding = false, hasAcceptedAiConsent = false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("onboarding-next").performClick()
            compose.onNodeWithTag("onboarding-provider-custom").performScrollTo().performClick()
            compose.onNodeWithTag("onboarding-base-url").performScrollTo().performTextReplacement(server.baseUrl())
            compose.onNodeWithTag("onboarding-api-key").performScrollTo().performTextReplacement(KEY)
            // Three more Next clicks after entering the key move past the remaining steps to the
            // consent screen.
            repeat(3) { compose.onNodeWithTag("onboarding-next").performScrollTo().performClick() }
            // Accept stays disabled until the consent toggle below is turned on.
            compose.onNodeWithTag("ai-consent-accept").performScrollTo().assertIsNotEnabled()
            compose.onNodeWithTag("ai-consent-toggle").performScrollTo().performClick()
            compose.onNodeWithTag("ai-consent-accept").performClick()
            compose.onNodeWithTag("chat-screen").assertExists()
            send("hello after onboarding")
            // Two matches: the user's message and the reply that repeats it.
            waitForText("hello after onboarding", 2) // the provider set up in onboarding answers
        }
        // A second launch of the same app state: the flags saved during onboarding send it
        // straight to the chat.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-screen").assertExists()
            compose.onNodeWithTag("onboarding-next").assertDoesNotExist()
        }
    }

    @Test
    fun typedMessageGetsTheStreamedReplyBlankIsNotSentAndResetAnswers() {
        setUpEarlier()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-new").performClick()
            send("ping from the composer")
            waitForText("ping from the composer", 2) // the stand-in echoes it back

            compose.onNodeWithTag("chat-input").performTextReplacement("   ")
            // Input of only spaces counts as blank, so the send button is disabled.
            compose.onNodeWithTag("chat-send").assertIsNotEnabled()

            send("/reset")
            waitForText("Context reset. Starting fresh.")
        }
    }

    @Test
    fun thinkDirectiveActsWithoutATurnAndToolCallShowsThroughThePalettesToolsCommand() {
        setUpEarlier()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-new").performClick()
            send("/think high")
            waitForText("Thinking level set to High")
            // The chat is found by the directive's answer, whose text starts with "Thinking".
            val chat = AppEnvironment.repository.snapshotConversations().first { c -> c.messages.any { it.textContent.startsWith("Thinking") } }
            // The level is kept per conversation id, and this chat's effective level is now HIGH.
            assertEquals(ThinkingLevel.HIGH, AppEnvironment.thinkingLevelManager.effectiveLevel(chat.id))
            assertEquals(1, chat.messages.size) // only the directive's answer: nothing went to the model

            send("""tool: calculator {"action":"calculate","expression":"6 * 7"}""")
            // The approve button appears only once the approval prompt is shown.
            compose.waitUntil(15_000) { compose.onAllNodesWithTag("approval-approve").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithTag("approval-approve").performClick() // a tool with no rule asks first
            waitForText("Tool result: 6 * 7 = 42")
            assertEquals(0, inChat("6 * 7 = 42")) // intermediate steps are hidden by default
            // Typing "/" opens the command palette; its tools command toggles whether intermediate
            // steps are shown.
            compose.onNodeWithTag("chat-input").performTextReplacement("/")
            compose.onNodeWithTag("slash-command-tools").performClick() // shows the intermediate steps
            waitForText("calculator", 2) // the tool call and its result
            waitForText("6 * 7 = 42")
            compose.onNodeWithTag("chat-input").performTextReplacement("/")
            compose.onNodeWithTag("slash-command-tools").performClick() // and hides them again
        }
    }

    @Test
    fun thinkHighReachesACustomProvidersReasoningModel() = LocalHttp { _, _ ->
        200 to "data: {\"choices\":[{\"index\":0,\"delta\":{\"content\":\"Week planned\"}}]}\n\ndata: [DONE]\n\n"
    }.use { llm ->
        setUpEarlier(model = "o3-mini", baseUrl = llm.url)
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("chat-new").performClick()
            send("/think high")
            waitForText("Thinking level set to High")
            send("Plan my week")
            waitForText("Week planned")
        }
        // Reads the recorded requests under the list's lock and takes the first whose body
        // contains the prompt.
        val turn = synchronized(llm.requests) { llm.requests.first { "Plan my week" in it } }
        // The body is passed as the failure message, so a missing "reasoning_effort":"high" field
        // prints the whole request.
        assertTrue(turn, turn.contains(""""reasoning_effort":"high""""))
    }

    @Test
    fun deepLinkShareAndNewChatShortcutLandOnAColdStart() {
        setUpEarlier()
        // The text query is percent-encoded: "from%20a%20link" arrives as "from a link".
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("spectrion://prompt?text=from%20a%20link"))
        ActivityScenario.launch<MainActivity>(link.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            // Two matches: the prompt from the link as sent, and its reply.
            waitForText("from a link", 2)
        }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
        ActivityScenario.launch<MainActivity>(share.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            waitForText("shared words", 2)
            it.recreate() // a rotation does not route the launch intent again
            send("and one more")
            waitForText("and one more", 2)
        }
        // Exactly one conversation holds the shared text, so the recreate above did not send it a
        // second time.
        assertEquals(1, AppEnvironment.repository.snapshotConversations().count { c -> c.messages.any { "shared words" in it.textContent } })
        // Ids taken before the shortcut launch, so the chat it creates is any id missing from this
        // set.
        val before = AppEnvironment.repository.snapshotConversations().map { it.id }.toSet()
        val shortcut = Intent(ACTION_SHORTCUT_NEW_CHAT)
        ActivityScenario.launch<MainActivity>(shortcut.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            compose.waitUntil(15_000) { AppEnvironment.repository.snapshotConversations().any { it.id !in before } }
            compose.onNodeWithTag("chat-screen").assertExists()
            // The shortcut opens a new, empty chat rather than the one holding the shared text.
            assertEquals(0, inChat("shared words"))
        }
    }
}
