/*
 * Drives the provider, account and personalization settings through MainActivity.
 * setUpCustomProvider goes from the chat to the providers screen, fills the custom provider, runs
 * its connection test, saves it as active and returns to the chat, so the next message uses it.
 * Assertions read the runtime's run state and the settings store from AppEnvironment, and the
 * personalization test launches the activity twice to show values persist.
 */
package com.garlalin.agent.android

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.runtime.AppEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import standin.ServerStandIn

/** Settings' provider, account and personalization jobs through MainActivity. */
class SettingsJobsTest : AppUiTest() {
    /**
     * Substring match anywhere in the tree, checked once without waiting.
     */
    private fun shown(text: String) = compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()

    private fun waitForShown(text: String) = compose.waitUntil(15_000) { shown(text) }

    /**
     * Scrolls the tagged node into view and returns it, so callers chain a click or text action.
     */
    private fun tag(tag: String) = compose.onNodeWithTag(tag).performScrollTo()

    /** From the chat: the providers screen's editor of the custom provider, tested with [key], saved and made active. */
    private fun setUpCustomProvider(key: String, result: String) {
        compose.onNodeWithTag("app-settings").performClick()
        row(text(R.string.settings_change_provider))
        tag("provider:custom-openai-default").performClick()
        compose.onNodeWithTag("provider-base-url").performTextReplacement(server.baseUrl())
        compose.onNodeWithTag("provider-api-key").performTextReplacement(key)
        compose.onNodeWithTag("provider-model").performTextReplacement("gpt-4o")
        // The connection test runs before saving; the text waited for is the success string or,
        // with a bad key, the server's error such as "Server returned 401".
        tag("provider-test").performClick()
        waitForShown(result)
        compose.onNodeWithTag("provider-save-activate").performClick()
        compose.onNodeWithTag("settings-back").performClick()
        // Dismissing the settings home returns to the chat, so a send right after this helper
        // reaches the composer.
        compose.onNodeWithText(text(R.string.dismiss)).performClick()
    }

    @Test
    fun customProviderSetUpInSettingsPassesItsTestTakesTheNextTurnAndAWrongKeyThenShowsTheProvidersError() {
        initialize()
        // Onboarding done with another provider active.
        AppEnvironment.settingsStore.update { it.copy(hasCompletedOnboarding = true, hasAcceptedAiConsent = true) }
        // Another provider is active first, so the following turn only echoes if the custom
        // provider has taken over.
        AppEnvironment.settingsStore.setActiveProvider("openai-default")
        ActivityScenario.launch(MainActivity::class.java).use {
            setUpCustomProvider(KEY, text(R.string.provider_setup_connection_success))
            send("hello custom provider")
            waitForText("hello custom provider", 2) // the stand-in echoes it

            // In the same chat, after that answer, the turn's own failure stays shown once the turn is over.
            val chat = AppEnvironment.repository.snapshotConversations().single { c -> c.messages.any { it.textContent == "hello custom provider" } }.id
            // Reads this chat's entry from the runtime's run states; getValue fails the test if
            // the chat has none.
            fun runState() = AppEnvironment.runtime.runStates.value.getValue(chat)
            // The usage object left by the first, successful turn, kept for comparison by
            // identity.
            val answered = runState().lastUsage
            setUpCustomProvider("sk-wrong", "Server returned 401")
            send("hello with a wrong key")
            // Reference inequality: the wait ends only when a new lastUsage object has been
            // stored, which marks the failing turn as finished before its error is read.
            compose.waitUntil(15_000) { runState().lastUsage !== answered } // written as the turn ends
            assertEquals("HTTP 401: invalid x-api-key or bearer token", runState().error)
            waitForShown("invalid x-api-key or bearer token")
        }
    }

    @Test
    fun accountSignsUpAndInOnTheCustomServerIsUnpaidTrialIsRefusedWrongPasswordIsToldAndLogsOut(): Unit =
        ServerStandIn.start(0).use { backend ->
            setUpEarlier()
            // With no saved token, the account screen opens on its sign-in form.
            AppEnvironment.settingsStore.update { it.copy(authToken = null) }
            ActivityScenario.launch(MainActivity::class.java).use {
                compose.onNodeWithTag("app-settings").performClick()
                row(text(R.string.settings_change_provider))
                // The server URL is saved before the app's own server is chosen as the provider.
                tag("server-url").performTextReplacement(backend.baseUrl())
                tag("server-save").performClick()
                tag("provider:proxy-default").performClick() // the app's own server as the provider
                compose.onNodeWithTag("provider-save-activate").performClick()
                compose.onNodeWithTag("settings-back").performClick()

                row(text(R.string.settings_spectrion_pro_sign_in))
                // Switches the form to creating a new account.
                row(text(R.string.subscription_no_account))
                tag("account-email").performTextReplacement("ada@example.org")
                tag("account-password").performTextReplacement("pw")
                tag("account-submit").performClick()
                // A new account reports an inactive status and the free plan.
                waitForShown(text(R.string.subscription_status_inactive))
                compose.onNode(hasText(text(R.string.subscription_free))).assertExists()
                tag("account-start-trial").performClick()
                waitForShown("No trial is available for this account.")

                // Signs out, then a wrong password is entered before switching to the sign-in
                // form.
                row(text(R.string.subscription_sign_out))
                tag("account-password").performTextReplacement("wrong")
                row(text(R.string.subscription_have_account))
                tag("account-submit").performClick()
                waitForShown("Invalid email or password.")
                tag("account-password").performTextReplacement("pw")
                tag("account-submit").performClick()
                // With the right password the same account signs in and shows the inactive status
                // again.
                waitForShown(text(R.string.subscription_status_inactive))
                row(text(R.string.subscription_sign_out))
                // Signing out clears the stored token, and the account form is shown once more.
                compose.waitUntil(15_000) { AppEnvironment.settingsStore.snapshot().authToken == null }
                tag("account-submit").assertExists()
            }
        }

    @Test
    fun personalizationAndAFeatureToggleOutliveAnActivityRestart() {
        setUpEarlier()
        // The toggle's tag is built from the watchdog label's text.
        val watchdog = "toggle:${text(R.string.settings_watchdog)}"
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-settings").performClick()
            // The toggle starts off and is clicked on.
            tag(watchdog).assertIsOff().performClick()
            row("Patron Profili")
            // The name field is found as an editable node labelled with the persona name text.
            compose.onNode(hasSetTextAction() and hasText(text(R.string.persona_your_name))).performTextReplacement("Ada")
        }
        // A second launch reads the saved state: the toggle is on and the name field keeps the
        // typed name.
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-settings").performClick()
            tag(watchdog).assertIsOn()
            row("Patron Profili")
            compose.onNode(hasSetTextAction() and hasText("Ada")).assertExists()
        }
    }
}
