/*
 * Checks DefaultAppUpdateChecker against a local server that publishes or withdraws Android
 * releases. Each checker reads its server URL from a settings file and keeps skipped versions in a
 * preferences file, both under the test's temporary folder. Building a second checker over the
 * same files therefore acts as an app restart. The tests cover the offer, a skip that persists,
 * critical releases that ignore a skip, being up to date, and a failed check.
 */
package com.garlalin.agent.android.update

import com.garlalin.agent.android.runtime.resolveBaseUrl
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.ServerStandIn

// Robolectric: kotlinx.coroutines looks for android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * Each test instance starts its own server, which is closed after the test.
     */
    private val server = ServerStandIn.start(0)

    @After
    fun stopServer() = server.close()

    /** The checker as AppEnvironment builds it, at version 1.2.5, pointed at the server by the custom server URL. */
    private fun checker(): DefaultAppUpdateChecker {
        val settings = JsonFileAppSettingsStore(folder.root.resolve("settings.json"))
        settings.update { it.copy(customServerUrl = server.baseUrl()) }
        // The base URL lambda reads the settings on every call, so a change to the custom server
        // URL applies without a new checker.
        return DefaultAppUpdateChecker(
            api = OkHttpAppUpdateApi(
                resolveBaseUrl = {
                    resolveBaseUrl(
                        selectedRegion = settings.snapshot().selectedRegion,
                        customServerUrl = settings.snapshot().customServerUrl,
                    )
                },
            ),
            preferencesStore = JsonFileAppUpdatePreferencesStore(folder.root.resolve("data/app-update.json")),
            currentVersionProvider = { "1.2.5" },
            currentBuildProvider = { "10205" },
            storeUrlFallbackProvider = { "https://play.google.com/store/apps/details?id=com.example.agent.android" },
        )
    }

    /** Publishes the Android release the server offers. */
    private fun release(latest: String, min: String = "1.0.0", criticality: String = "normal", storeUrl: String = "https://elsewhere.example/app") =
        server.publishRelease("android", latest, min, criticality, storeUrl, "Fixes")

    @Test
    fun aNewerVersionIsOfferedUntilSkippedAndTheSkipSurvivesARestart() = runBlocking {
        release("1.10.0")
        val checker = checker()
        // 1.10.0 beats 1.2.5 only when versions are compared part by part as numbers (10 > 2). As
        // plain strings, "1.10.0" sorts before "1.2.5".
        checker.check()
        with(checker.state.value) {
            assertTrue(updateAvailable)
            assertFalse(isCritical)
            assertEquals("1.10.0", latestVersion)
            // Only a Play Store link from the server is followed; anything else gives the app's own.
            assertEquals("https://play.google.com/store/apps/details?id=com.example.agent.android", storeUrl)
            assertEquals(listOf(AppChangelogVersion("1.10.0", listOf("Fixes"))), changelog)
            assertEquals(2, meshProtocolVersion)
        }
        checker.skipVersion("1.10.0")
        assertFalse(checker.state.value.updateAvailable)

        // A new checker over the same preferences file finds the skip and reports up to date.
        val restarted = checker()
        restarted.check()
        assertFalse(restarted.state.value.updateAvailable)
        assertTrue(restarted.state.value.isUpToDate)
        assertEquals("1.10.0", restarted.state.value.skippedVersion)
        // A release newer than the skipped one is offered again, and this time the server's Play
        // Store link is kept.
        release("1.11.0", storeUrl = "https://play.google.com/store/apps/details?id=other")
        restarted.check()
        assertTrue(restarted.state.value.updateAvailable)
        assertEquals("https://play.google.com/store/apps/details?id=other", restarted.state.value.storeUrl)
    }

    @Test
    fun criticalUpdatesCannotBeSkippedAndFailuresAreReported() = runBlocking {
        val checker = checker()
        // A minimum of 1.3.0 is above the running 1.2.5, which makes the release critical. The
        // skip is then ignored, and nothing is written to the preferences file.
        release("1.3.0", min = "1.3.0")
        checker.check()
        checker.skipVersion("1.3.0")
        assertTrue(checker.state.value.isCritical)
        assertTrue(checker.state.value.updateAvailable)
        assertNull(JsonFileAppUpdatePreferencesStore(folder.root.resolve("data/app-update.json")).snapshot().skippedVersion)

        // Also critical when the server marks it so, with the minimum back at 1.0.0.
        release("1.3.0", criticality = "critical")
        checker.check()
        assertTrue(checker.state.value.isCritical)

        // The same version as the running one is up to date, and nothing is offered.
        release("1.2.5")
        checker.check()
        assertTrue(checker.state.value.isUpToDate)
        assertFalse(checker.state.value.updateAvailable)

        server.withdrawReleases("android")
        // With no release, the check fails with its message in errorMessage, and isChecking is
        // cleared afterwards.
        checker.check()
        assertEquals("No release for android.", checker.state.value.errorMessage)
        assertFalse(checker.state.value.isChecking)
    }
}
