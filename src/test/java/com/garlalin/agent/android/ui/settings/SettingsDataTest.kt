/*
 * Adds and then deletes a custom skill through an AppRootViewModel obtained from a
 * ViewModelProvider, polling the view model's state until each change shows.
 */
package com.garlalin.agent.android.ui.settings

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.AppRootViewModel
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A custom skill through AppRootViewModel as the app builds it. */
@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {
    private val store = ViewModelStore()

    @After
    fun closeApp() = store.clear()

    /**
     * State updates land on the main looper, so each round idles it before testing the condition.
     * check throws IllegalStateException once 15 seconds have passed.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    @Test
    fun aCustomSkillAddedThenDeleted() {
        val app = RuntimeEnvironment.getApplication()
        // Initialized before the view model is requested, since NewInstanceFactory only calls a
        // no-argument constructor and hands it nothing.
        AppEnvironment.initialize(app.filesDir, app)
        val vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java]
        // The name is given with spaces around it but is found and deleted as "Haiku", so the
        // stored name is the trimmed one.
        vm.addSkill(" Haiku ", "Answers in haiku", "Reply as a haiku.", listOf("poem"))
        idleUntil { vm.uiState.value.conversationSettings.availableSkills.any { it.name == "Haiku" } }
        vm.deleteSkill("Haiku")
        idleUntil { vm.uiState.value.conversationSettings.availableSkills.none { it.name == "Haiku" } }
    }
}
