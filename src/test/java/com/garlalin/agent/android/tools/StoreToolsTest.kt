/*
 * Runs the stored-state tools end to end through an AndroidToolExecutor. Each test builds an
 * executor over the default catalog plus the tools under test, and gives each tool a JSON file
 * store in the test's temporary folder. One call writes through an action and a later call on the
 * same executor reads it back, so each check covers both the raw JSON arguments and the store
 * round trip.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.state.JsonFileFocusModeStore
import com.garlalin.agent.android.state.JsonFileKnowledgeBaseStore
import com.garlalin.agent.android.state.JsonFileMemoryStore
import com.garlalin.agent.android.state.JsonFileNotesStore
import com.garlalin.agent.android.state.JsonFileReminderStore
import com.garlalin.agent.android.state.JsonFileTaskStore
import com.garlalin.agent.android.state.JsonFileTodoStore
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StoreToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Only the tools passed in are added to the built-ins, so a test reaches no store it did not
     * create itself.
     */
    private fun executor(vararg tools: AndroidAgentTool) =
        AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), tools.toList())

    @Test
    fun todoListsBelongToTheConversationThatAgentServiceNames() {
        // newFile creates the file empty and throws if the name is taken, so each store starts
        // from a zero-length file with its own name. The "_conversation_id" argument is passed by
        // hand here and is the key the list is kept under.
        val executor = executor(TodoTool(JsonFileTodoStore(tmp.newFile("todos.json"))))
        executor.call("todo", """{"action":"create","items":"Research | Implement","_conversation_id":"c1"}""").ok()
        assertTrue(executor.call("todo", """{"action":"list","_conversation_id":"c1"}""").ok().contains("Implement"))
        // Listing under another conversation id must not show c1's item. The content is read
        // directly, not through ok() as in the other calls, so only the item's absence is checked.
        assertFalse(executor.call("todo", """{"action":"list","_conversation_id":"c2"}""").content.contains("Implement"))
    }

    @Test
    fun memoryAndKnowledgeBaseSaveAndRecall() {
        val executor = executor(
            MemoryTool(JsonFileMemoryStore(tmp.newFile("memory.json"))),
            KnowledgeBaseTool(JsonFileKnowledgeBaseStore(tmp.newFile("kb.json"))),
        )
        executor.call("memory", """{"action":"save","content":"The user's dog is called Bruno","tags":"pets"}""").ok()
        // The query shares only "dog" with the saved text, and "name" never occurs in it, so
        // recall has to match on part of the query. Likewise "reset boiler" is not a substring of
        // the manual text, which has "Reset the boiler".
        assertTrue(executor.call("memory", """{"action":"recall","query":"dog name"}""").ok().contains("Bruno"))
        executor.call("knowledge_base", """{"action":"add","name":"Boiler manual","content":"Reset the boiler by holding the red button for ten seconds."}""").ok()
        assertTrue(executor.call("knowledge_base", """{"action":"query","query":"reset boiler"}""").ok().contains("red button"))
    }

    @Test
    fun tasksNotesRemindersAndFocusModeArePersisted() {
        val executor = executor(
            TaskTool(JsonFileTaskStore(tmp.newFile("tasks.json"))),
            NotesTool(JsonFileNotesStore(tmp.newFile("notes.json"))),
            RemindersTool(JsonFileReminderStore(tmp.newFile("reminders.json"))),
            FocusModeTool(JsonFileFocusModeStore(tmp.newFile("focus.json"))),
        )
        executor.call("task", """{"action":"create","title":"Ship the release"}""").ok()
        assertTrue(executor.call("task", """{"action":"list"}""").ok().contains("Ship the release"))
        executor.call("notes", """{"action":"create","title":"Groceries","content":"milk and eggs"}""").ok()
        assertTrue(executor.call("notes", """{"action":"search","query":"eggs"}""").ok().contains("Groceries"))
        executor.call("reminders", """{"action":"create","title":"Call mum","due_date":"2030-05-01T10:00:00Z"}""").ok()
        assertTrue(executor.call("reminders", """{"action":"list"}""").ok().contains("Call mum"))
        executor.call("focus_mode", """{"action":"enable","duration_minutes":30,"auto_reply":"Busy"}""").ok()
        assertTrue(executor.call("focus_mode", """{"action":"status"}""").ok().contains("Busy"))
    }
}
