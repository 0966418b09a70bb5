/*
 * Tests DefaultAuthSessionManager over OkHttpAuthSessionApi against a ServerStandIn. JUnit builds
 * a new instance of the class for each test, so each test gets its own server, which is closed in
 * @After. The session helper pairs a JsonFileAppSettingsStore in a temporary folder with a manager
 * whose base URL is resolved again from that store's customServerUrl on every request. Reopening
 * the same settings file with a fresh store checks what actually reached disk, not just what the
 * manager holds in memory. The tests cover token persistence and refresh, rejected tokens versus
 * network failures, trial and usage sync across two devices, Google web sign-in by polling, and a
 * proxy chat counted in usage.
 */
package com.garlalin.agent.android.account

import com.garlalin.agent.android.core.llm.LlmRole
import com.garlalin.agent.android.core.llm.LlmStreamChunk
import com.garlalin.agent.android.core.llm.createLlmMessage
import com.garlalin.agent.android.runtime.AndroidProviderFactory
import com.garlalin.agent.android.runtime.resolveAuthBaseUrl
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.garlalin.agent.android.state.SubscriptionStatus
import com.garlalin.agent.android.state.effectivePlanTier
import com.garlalin.agent.android.state.isSubscribed
import java.io.IOException
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn

// Robolectric: kotlinx.coroutines looks for android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class AuthSessionTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Port 0 lets the system choose a free port, so the URL is only known through baseUrl().
     */
    private val server = ServerStandIn.start(0)

    @After
    fun stopServer() = server.close()

    /** The settings store and session manager as AppEnvironment builds them, pointed at the server by the custom server URL. */
    private fun session(name: String = "settings.json"): Pair<JsonFileAppSettingsStore, DefaultAuthSessionManager> {
        // The name parameter lets one test build a second device with its own settings file on the
        // same server.
        val store = JsonFileAppSettingsStore(folder.root.resolve(name))
        store.update { it.copy(customServerUrl = server.baseUrl()) }
        // The provider lambda reads the store's snapshot on each call, so the URL written just
        // above is the one used.
        return store to DefaultAuthSessionManager(
            settingsStore = store,
            api = OkHttpAuthSessionApi(baseUrlProvider = { resolveAuthBaseUrl(store.snapshot().customServerUrl) }),
        )
    }

    @Test
    fun signInRefreshAndLogoutKeepTheTokenInTheSettingsStore() = runBlocking<Unit> {
        val (store, session) = session()
        // Tokens that expire in two days lie inside the seven-day refresh window.
        server.tokenTtlSeconds = 2L * 24 * 3600
        // Registration and login use the same padded password. The login email is padded too, yet
        // the profile holds the trimmed email.
        session.register("ada@example.org", " secret ")
        session.logout()
        val signedIn = session.login(" ada@example.org ", " secret ")
        assertEquals("ada@example.org", signedIn.accountProfile?.email)
        assertEquals("email", signedIn.accountProfile?.authProvider)
        // A new store on the same file reads what was written to disk.
        val first = JsonFileAppSettingsStore(folder.root.resolve("settings.json")).snapshot().authToken!!

        // Raises the lifetime for tokens issued from now on, so the refreshed token falls outside
        // the seven-day window.
        server.tokenTtlSeconds = 30L * 24 * 3600
        // The current token expires in two days, inside the window, so this call does refresh. It
        // returns the new token.
        val refreshed = session.refreshTokenIfNeeded()
        assertNotEquals(first, refreshed)
        assertEquals(refreshed, JsonFileAppSettingsStore(folder.root.resolve("settings.json")).snapshot().authToken)
        // The new token is far from expiry, so it is returned without another refresh call.
        assertEquals(refreshed, session.refreshTokenIfNeeded())
        // Two refreshTokenIfNeeded calls produced exactly one refresh request.
        assertEquals(1, server.requests.count { it == "POST /v1/auth/refresh" })

        session.logout()
        val reloaded = JsonFileAppSettingsStore(folder.root.resolve("settings.json")).snapshot()
        assertNull(reloaded.authToken)
        assertNull(reloaded.accountProfile)
        // Logout also clears the in-memory store that the manager was built with, not only the
        // file.
        assertNull(store.snapshot().authToken)
    }

    @Test
    fun aRejectedTokenEndsTheSessionButAFailedRequestKeepsIt() = runBlocking<Unit> {
        val (store, session) = session()
        // A failed login raises AuthApiException carrying the HTTP status and the server's
        // message.
        val wrong = assertThrows(AuthApiException::class.java) { runBlocking { session.login("nobody@example.org", "x") } }
        assertEquals(401, wrong.statusCode)
        assertEquals("Invalid email or password.", wrong.message)

        session.register("ada@example.org", "secret")
        // Swaps in a token the server does not know, to see how a rejection is handled.
        store.update { it.copy(authToken = "revoked.token.x") }
        // force = true refreshes regardless of expiry. A rejected token makes it return null and
        // clear both the token and the profile.
        assertNull(session.refreshTokenIfNeeded(force = true))
        assertNull(store.snapshot().authToken)
        assertNull(store.snapshot().accountProfile)

        val token = session.login("ada@example.org", "secret").authToken
        // With the server closed the request fails at the network level. That IOException
        // propagates and the stored token is kept.
        server.close()
        assertThrows(IOException::class.java) { runBlocking { session.refreshTokenIfNeeded(force = true) } }
        assertEquals(token, store.snapshot().authToken)
    }

    @Test
    fun subscriptionTrialAndUsageSyncIntoTheSnapshot() = runBlocking<Unit> {
        val (store, session) = session()
        // Without a stored token, fetchUsage fails with IllegalStateException before any request
        // is made.
        val notSignedIn = assertThrows(IllegalStateException::class.java) { runBlocking { session.fetchUsage() } }
        assertEquals("Not authenticated. Sign in first.", notSignedIn.message)
        session.register("ada@example.org", "secret")
        assertFalse(store.snapshot().isSubscribed())
        assertEquals("${server.baseUrl()}/checkout?user=${store.snapshot().accountProfile?.userId}", session.fetchCheckoutUrl())
        // A new account starts with a daily maximum of 20.
        assertEquals(20, session.fetchUsage().daily?.max)

        // The trial is started from a second device; this one learns of it by syncing.
        val (otherStore, otherDevice) = session("other.json")
        otherDevice.login("ada@example.org", "secret")
        // startTrial is refused until the server grants a trial to the account, and it is refused
        // again once the trial has been used.
        val refused = assertThrows(AuthApiException::class.java) { runBlocking { otherDevice.startTrial() } }
        assertEquals("No trial is available for this account.", refused.message)
        server.grantTrial("ada@example.org")
        assertEquals(SubscriptionStatus.TRIAL, otherDevice.startTrial().status)
        val again = assertThrows(AuthApiException::class.java) { runBlocking { otherDevice.startTrial() } }
        assertEquals("Trial already used.", again.message)
        // The device that started the trial stores the TRIAL status straight away.
        assertEquals(SubscriptionStatus.TRIAL, otherStore.snapshot().subscription.status)

        // The first device only sees the trial after syncSubscription, which then makes it count
        // as subscribed on the pro tier.
        session.syncSubscription()
        assertTrue(store.snapshot().isSubscribed())
        assertEquals("pro", store.snapshot().effectivePlanTier)
        val usage = session.fetchUsage()
        // fetchUsage persists its result, so the reopened file holds the same usage, now with a
        // daily maximum of 500.
        assertEquals(usage, JsonFileAppSettingsStore(folder.root.resolve("settings.json")).snapshot().usage)
        assertEquals(500, usage.daily?.max)
        assertEquals("pro", usage.plan)

        // Deleting the account clears the token and the subscription locally. A later login fails
        // because the account no longer exists on the server.
        session.deleteAccount()
        assertNull(store.snapshot().authToken)
        assertFalse(store.snapshot().isSubscribed())
        assertThrows(AuthApiException::class.java) { runBlocking { session.login("ada@example.org", "secret") } }
    }

    @Test
    fun googleWebSignInCompletesOnceTheBrowserReportsBack() = runBlocking<Unit> {
        val (store, session) = session()
        val pending = session.startGoogleOAuth()
        // The sign-in URL is the server's web page for Google sign-in, with the pending state as
        // its only query parameter.
        assertEquals("${server.baseUrl()}/v1/auth/google/web?state=${pending.state}", pending.url)
        // The browser opens the page; until the user has picked an account the poll stays pending.
        val browser = okhttp3.OkHttpClient()
        browser.newCall(okhttp3.Request.Builder().url(pending.url).build()).execute().close()
        val timedOut = assertThrows(IllegalStateException::class.java) {
            // With a 150 ms timeout and a 50 ms interval, about three polls run before it gives up
            // with the timeout message.
            runBlocking { session.completeGoogleOAuth(pending.state, timeoutMillis = 150, pollIntervalMillis = 50) }
        }
        assertEquals("Google sign-in timed out.", timedOut.message)
        assertNull(store.snapshot().authToken)

        // The user picks an account on the page, which posts its form back.
        val form = okhttp3.FormBody.Builder().add("state", pending.state).add("email", "grace@example.org").build()
        // The form is posted to the page URL without its query string, and the state travels in
        // the form body instead.
        browser.newCall(okhttp3.Request.Builder().url(pending.url.substringBefore('?')).post(form).build()).execute().close()
        val signedIn = session.completeGoogleOAuth(pending.state, timeoutMillis = 5_000, pollIntervalMillis = 50)
        assertEquals("grace@example.org", signedIn.accountProfile?.email)
        assertEquals("google", signedIn.accountProfile?.authProvider)
        // Completing sign-in stores the new token in the settings store.
        assertEquals(signedIn.authToken, store.snapshot().authToken)
    }

    @Test
    fun aSignedInProxyChatTurnIsAnsweredAndCountedInTheUsage() = runBlocking<Unit> {
        val (store, session) = session()
        session.register("ada@example.org", "secret")
        assertEquals(0, session.fetchUsage().daily?.used)
        // The default active provider is the proxy, reached through the custom server URL with the signed-in token.
        val proxy = AndroidProviderFactory(store).createActiveProvider()!!
        // The arguments are the message list, no tools, a system prompt, and a null model.
        val reply = proxy.sendMessage(listOf(createLlmMessage(LlmRole.USER, "hello proxy")), null, "Be brief.", null).toList()
        assertEquals("hello proxy", reply.filterIsInstance<LlmStreamChunk.Text>().joinToString("") { it.text })
        // The one chat turn moved the daily usage from 0 to 1.
        assertEquals(1, session.fetchUsage().daily?.used)
    }
}
