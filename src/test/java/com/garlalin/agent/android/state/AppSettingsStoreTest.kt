/*
 * Checks that JsonFileAppSettingsStore writes provider keys, the active provider and nested
 * settings to its JSON file, so that a second store over the same file reads them back. A missing
 * or unparsable file must yield defaults, whose region depends on the default Locale's language.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.core.config.PersonalityLevel
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class AppSettingsStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun settingsSurviveAReload() {
        val file = folder.root.resolve("settings/app-settings.json")
        // The settings/ parent folder does not exist yet, so saving has to create it for the
        // reload below to find anything.
        val store = JsonFileAppSettingsStore(file)
        store.saveProviderKey("openai-default", "sk-test")
        store.setActiveProvider("anthropic-default")
        store.update { current ->
            current.copy(
                selectedRegion = "ru",
                customServerUrl = "http://localhost:8080",
                wakeWordConfig = WakeWordConfig(isEnabled = true, wakePhrase = "hello phone", sensitivity = 3.0),
                agentConfig = current.agentConfig.copy(personaName = "Ada", personalityLevel = PersonalityLevel.REALISTIC),
                usage = SubscriptionUsageSnapshot(plan = "pro", daily = UsagePeriodSnapshot(used = 3, max = 50)),
            )
        }

        val reloaded = JsonFileAppSettingsStore(file).snapshot()
        assertEquals("sk-test", reloaded.providerKeys["openai-default"])
        assertEquals("anthropic-default", reloaded.activeProviderId)
        // setActiveProvider also flags exactly one entry in providers as active, the one matching
        // activeProviderId.
        assertEquals(listOf("anthropic-default"), reloaded.providers.filter { it.isActive }.map { it.id })
        assertEquals("ru", reloaded.selectedRegion)
        assertEquals("http://localhost:8080", reloaded.customServerUrl)
        // Sensitivity is clamped by normalized() on the way in.
        assertEquals(WakeWordConfig(isEnabled = true, wakePhrase = "hello phone", sensitivity = 1.0), reloaded.wakeWordConfig)
        assertEquals("Ada", reloaded.agentConfig.personaName)
        assertEquals(PersonalityLevel.REALISTIC, reloaded.agentConfig.personalityLevel)
        assertEquals(UsagePeriodSnapshot(used = 3, max = 50), reloaded.usage?.daily)
    }

    @Test
    fun defaultRegionFollowsTheLocaleLanguageAndACorruptFileFallsBackToDefaults() {
        // Locale.setDefault is process-wide, so the previous locale is restored in finally to keep
        // other tests unaffected.
        val saved = Locale.getDefault()
        try {
            val file = folder.newFile("app-settings.json").apply { writeText("{not json") }
            // A kk-KZ locale is expected to choose the 'ru' region, while the German locale below
            // falls back to 'us'.
            Locale.setDefault(Locale.forLanguageTag("kk-KZ"))
            val store = JsonFileAppSettingsStore(file)
            assertEquals("ru", store.snapshot().selectedRegion)
            assertEquals("proxy-default", store.snapshot().activeProviderId)
            Locale.setDefault(Locale.GERMANY)
            assertEquals("us", JsonFileAppSettingsStore(folder.root.resolve("missing.json")).snapshot().selectedRegion)
            // Loading the corrupt file leaves its content on disk as it was. The defaults are not
            // written over it.
            assertTrue(file.readText().startsWith("{not"))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
