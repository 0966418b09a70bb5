package com.garlalin.agent.android.ui.settings

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.ui.AppRootViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings' data management through AppRootViewModel as the app builds it. */
@RunWith(RobolectricTestRunner::class)
class SettingsDataTest {
    private val store = ViewModelStore()

    @After
    fun closeApp() = store.clear()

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
    fun deleteAllConversationsClearMemoryAndACustomSkillAddedThenDeleted() {
        val app = RuntimeEnvironment.getApplication()
        AppEnvironment.initialize(app.filesDir, app)
        val vm = ViewModelProvider(store, ViewModelProvider.NewInstanceFactory())[AppRootViewModel::class.java]
        vm.createConversation()
        vm.createConversation()
        idleUntil { vm.uiState.value.conversations.size >= 2 }
        val before = vm.uiState.value.conversations.map { it.id }.toSet()

        vm.deleteAllConversations()
        idleUntil { vm.uiState.value.conversations.size == 1 && vm.uiState.value.conversations.none { it.id in before } }
        assertEquals(vm.uiState.value.conversations.single().id, vm.uiState.value.activeConversationId)

        AppEnvironment.memoryStore.store("The user likes tea", listOf("preference"), 0.8)
        assertNotEquals(0, AppEnvironment.memoryStore.stats().totalCount)
        vm.clearMemory()
        assertEquals(0, AppEnvironment.memoryStore.stats().totalCount)

        vm.addSkill(" Haiku ", "Answers in haiku", "Reply as a haiku.", listOf("poem"))
        idleUntil { vm.uiState.value.conversationSettings.availableSkills.any { it.name == "Haiku" } }
        vm.deleteSkill("Haiku")
        idleUntil { vm.uiState.value.conversationSettings.availableSkills.none { it.name == "Haiku" } }
    }
}
