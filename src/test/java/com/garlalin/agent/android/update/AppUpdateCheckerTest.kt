package com.garlalin.agent.android.update

import com.garlalin.agent.android.runtime.resolveBaseUrl
import com.garlalin.agent.android.state.JsonFileAppSettingsStore
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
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

// Robolectric: kotlinx.coroutines looks for android.os.Build, which only the sandbox can initialise.
@RunWith(RobolectricTestRunner::class)
class AppUpdateCheckerTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** The release each platform is offered, as the server publishes it (JSON); a platform without one gets 404. */
    private val releases = mutableMapOf<String, String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/v1/app/version") { exchange ->
            val platform = exchange.requestURI.query.orEmpty().substringAfter("platform=")
            val release = releases[platform]
            val bytes = (release ?: """{"message":"No release for $platform."}""").encodeToByteArray()
            exchange.sendResponseHeaders(if (release == null) 404 else 200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @After
    fun stopServer() = server.stop(0)

    /** The checker as AppEnvironment builds it, at version 1.2.5, pointed at the server by the custom server URL. */
    private fun checker(): DefaultAppUpdateChecker {
        val settings = JsonFileAppSettingsStore(folder.root.resolve("settings.json"))
        settings.update { it.copy(customServerUrl = "http://127.0.0.1:${server.address.port}") }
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

    private fun release(latest: String, min: String = "1.0.0", criticality: String = "normal", storeUrl: String = "https://elsewhere.example/app") =
        """{"latestVersion":"$latest","minVersion":"$min","criticality":"$criticality","storeUrl":"$storeUrl",""" +
            """"releaseNotes":"Fixes","meshProtocolVersion":2,"changelog":[{"version":"$latest","changes":["Fixes"]}]}"""

    @Test
    fun aNewerVersionIsOfferedUntilSkippedAndTheSkipSurvivesARestart() = runBlocking {
        releases["android"] = release("1.10.0")
        val checker = checker()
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

        val restarted = checker()
        restarted.check()
        assertFalse(restarted.state.value.updateAvailable)
        assertTrue(restarted.state.value.isUpToDate)
        assertEquals("1.10.0", restarted.state.value.skippedVersion)
        releases["android"] = release("1.11.0", storeUrl = "https://play.google.com/store/apps/details?id=other")
        restarted.check()
        assertTrue(restarted.state.value.updateAvailable)
        assertEquals("https://play.google.com/store/apps/details?id=other", restarted.state.value.storeUrl)
    }

    @Test
    fun criticalUpdatesCannotBeSkippedAndFailuresAreReported() = runBlocking {
        val checker = checker()
        releases["android"] = release("1.3.0", min = "1.3.0")
        checker.check()
        checker.skipVersion("1.3.0")
        assertTrue(checker.state.value.isCritical)
        assertTrue(checker.state.value.updateAvailable)
        assertNull(JsonFileAppUpdatePreferencesStore(folder.root.resolve("data/app-update.json")).snapshot().skippedVersion)

        releases["android"] = release("1.3.0", criticality = "critical")
        checker.check()
        assertTrue(checker.state.value.isCritical)

        releases["android"] = release("1.2.5")
        checker.check()
        assertTrue(checker.state.value.isUpToDate)
        assertFalse(checker.state.value.updateAvailable)

        releases.clear()
        checker.check()
        assertEquals("No release for android.", checker.state.value.errorMessage)
        assertFalse(checker.state.value.isChecking)
    }
}
