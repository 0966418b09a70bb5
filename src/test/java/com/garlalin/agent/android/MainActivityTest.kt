package com.garlalin.agent.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.core.config.ApiFormat
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.ACTION_SHORTCUT_NEW_CHAT
import com.garlalin.agent.android.ui.AppRootViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.LlmStandIn

/**
 * The app as a user meets it: MainActivity (AndroidAgentApp) under Robolectric, the LLM stand-in
 * as the user's OpenAI-compatible provider.
 */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        private const val KEY = "sk-standin"
        private lateinit var server: LlmStandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            server = LlmStandIn.start(0, KEY, listOf("gpt-4o"))
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.close()
    }

    @get:Rule
    val compose = createEmptyComposeRule()

    private fun initialize() {
        val app = RuntimeEnvironment.getApplication()
        AppEnvironment.initialize(app.filesDir, app)
    }

    /** An earlier run: onboarding and consent done, the stand-in set up as the provider. */
    private fun setUpEarlier() {
        initialize()
        val store = ViewModelStore()
        ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java].apply {
            saveProviderConfiguration("custom-openai-default", "gpt-4o", server.baseUrl(), ApiFormat.OPEN_AI_CHAT)
            saveProviderKey("custom-openai-default", KEY)
            setActiveProvider("custom-openai-default")
            completeOnboarding()
            acceptAiConsent()
        }
        store.clear()
    }

    /** Nodes showing [text] in the chat (the drawer lists titles and previews too). */
    private fun inChat(text: String) =
        compose.onAllNodes(hasText(text) and hasAnyAncestor(hasTestTag("chat-screen"))).fetchSemanticsNodes().size

    private fun waitForText(text: String, count: Int = 1) = compose.waitUntil(15_000) { inChat(text) >= count }

    private fun send(text: String) {
        compose.onNodeWithTag("chat-input").performTextReplacement(text)
        compose.onNodeWithTag("chat-send").performClick()
    }

    @Test
    fun newInstallOnboardsIntoChatAndTheNextStartGoesStraightToChat() {
        initialize()
        // A new install: nothing set up yet.
        AppEnvironment.settingsStore.update { it.copy(hasCompletedOnboarding = false, hasAcceptedAiConsent = false) }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("onboarding-next").performClick()
            compose.onNodeWithTag("onboarding-provider-custom").performScrollTo().performClick()
            compose.onNodeWithTag("onboarding-base-url").performScrollTo().performTextReplacement(server.baseUrl())
            compose.onNodeWithTag("onboarding-api-key").performScrollTo().performTextReplacement(KEY)
            repeat(3) { compose.onNodeWithTag("onboarding-next").performScrollTo().performClick() }
            compose.onNodeWithTag("ai-consent-accept").performScrollTo().assertIsNotEnabled()
            compose.onNodeWithTag("ai-consent-toggle").performScrollTo().performClick()
            compose.onNodeWithTag("ai-consent-accept").performClick()
            compose.onNodeWithTag("chat-screen").assertExists()
            send("hello after onboarding")
            waitForText("hello after onboarding", 2) // the provider set up in onboarding answers
        }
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
            compose.onNodeWithTag("chat-send").assertIsNotEnabled()

            send("/reset")
            waitForText("Context reset. Starting fresh.")
        }
    }

    @Test
    fun deepLinkShareAndNewChatShortcutLandOnAColdStart() {
        setUpEarlier()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("spectrion://prompt?text=from%20a%20link"))
        ActivityScenario.launch<MainActivity>(link.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            waitForText("from a link", 2)
        }
        val share = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words")
        ActivityScenario.launch<MainActivity>(share.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            waitForText("shared words", 2)
        }
        val before = AppEnvironment.repository.snapshotConversations().map { it.id }.toSet()
        val shortcut = Intent(ACTION_SHORTCUT_NEW_CHAT)
        ActivityScenario.launch<MainActivity>(shortcut.setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)).use {
            compose.waitUntil(15_000) { AppEnvironment.repository.snapshotConversations().any { it.id !in before } }
            compose.onNodeWithTag("chat-screen").assertExists()
            assertEquals(0, inChat("shared words"))
        }
    }
}
