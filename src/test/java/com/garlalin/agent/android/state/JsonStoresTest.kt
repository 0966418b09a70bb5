/*
 * Runs one save, reload and corrupt-file cycle for each JSON-file store through a shared helper.
 * Each cycle checks that the store persists its data to disk and that an unparsable file opens as
 * an empty store without an exception. A separate test covers JsonFileScriptedToolStore, which
 * works over a folder rather than one file and records each edit as a numbered version.
 */
package com.garlalin.agent.android.state

import java.io.File
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class JsonStoresTest {
    @get:Rule
    val folder = TemporaryFolder()

    /** Runs [write] on a store over a fresh file, checks a second store reloads it, then corrupts the file. */
    private fun <S> roundTrip(name: String, open: (File) -> S, write: (S) -> Unit, reloaded: (S) -> Unit, empty: (S) -> Unit) {
        // Each store gets its own file under data/, which does not exist before the first store,
        // so the parent folder must be created on first save.
        val file = folder.root.resolve("data/$name")
        write(open(file))
        reloaded(open(file))
        // The text is cut off mid-array, so it is not valid JSON. The empty check then runs on a
        // store opened over it.
        file.writeText("{\"broken\": [")
        empty(open(file))
    }

    @Test
    fun eachStoreReloadsWhatItSavedAndStartsEmptyFromACorruptFile() {
        // Constructor references let one helper open every store type from just a File.
        roundTrip("todos.json", ::JsonFileTodoStore, { store ->
            store.setItems("c1", listOf(TodoItem("1", "Write report"), TodoItem("2", "Send it")))
            // updateStatus returns a result object whose didUpdate and conflict are separate
            // flags.
            assertTrue(store.updateStatus("c1", "1", TodoStatus.IN_PROGRESS).didUpdate)
            // Only one item may be in progress at a time.
            assertTrue(store.updateStatus("c1", "2", TodoStatus.IN_PROGRESS).conflict)
        }, { assertEquals("Todo list:\n[~] 1. Write report\n[ ] 2. Send it", it.formattedList("c1")) }, { assertEquals(0, it.pendingCount("c1")) })

        roundTrip("tasks.json", ::JsonFileTaskStore, { store ->
            val task = store.create("Fix login", priority = ProjectTaskPriority.HIGH, tags = listOf("auth"))
            // The task is addressed by the first six characters of its id, so update accepts an id
            // prefix.
            store.update(task.id.take(6)) { it.copy(status = ProjectTaskStatus.IN_PROGRESS, notes = "waiting on API") }
        }, { store ->
            val task = store.list().single()
            assertEquals(listOf("Fix login", "IN_PROGRESS", "HIGH", "waiting on API"), listOf(task.title, task.status.name, task.priority.name, task.notes))
        }, { assertEquals(0, it.count()) })

        // searchNotes with 'EGGS' finds the note whose content is 'milk, eggs', so matching
        // ignores letter case.
        roundTrip("notes.json", ::JsonFileNotesStore, { it.createNote("Groceries", "milk, eggs", listOf("home")) },
            { assertEquals(listOf("Groceries"), it.searchNotes("EGGS").map { note -> note.title }) }, { assertEquals(emptyList<NoteEntry>(), it.listNotes()) })

        roundTrip("reminders.json", ::JsonFileReminderStore, { store ->
            store.create(ReminderEntry(id = "r1", title = "Call mom", dueDate = "2030-01-02T10:00:00Z"))
            store.create(ReminderEntry(id = "r2", title = "Done already"))
            // Completing r2 drops it from listIncomplete, but get still returns it with
            // isCompleted set.
            store.complete("r2")
        }, { store ->
            assertEquals(listOf("r1"), store.listIncomplete().map { it.id })
            assertTrue(store.get("r2")!!.isCompleted)
        }, { assertNull(it.get("r1")) })

        roundTrip("geofences.json", ::JsonFileGeofenceStore, { store ->
            store.put(GeofenceEntry("g1", "Home", 52.5, 13.4, 150.0, "enter", "Turn on the lights"))
            // recordTrigger stores the transition and its timestamp on the entry, where they are
            // read back as lastTransition and lastTriggeredAt.
            store.recordTrigger("g1", "enter", "2030-01-01T08:00:00Z")
        }, { store ->
            val entry = store.get("g1")!!
            assertEquals(listOf(52.5, 13.4, 150.0), listOf(entry.latitude, entry.longitude, entry.radius))
            assertEquals("enter" to "2030-01-01T08:00:00Z", entry.lastTransition to entry.lastTriggeredAt)
        }, { assertEquals(emptyList<GeofenceEntry>(), it.list()) })

        // Focus mode holds a single snapshot, so after corruption it compares equal to the default
        // FocusModeSnapshot.
        roundTrip("focus-mode.json", ::JsonFileFocusModeStore, { it.update { s -> s.copy(isActive = true, endTimeEpochMillis = 42L, autoReply = "Busy") } },
            { assertEquals(FocusModeSnapshot(isActive = true, endTimeEpochMillis = 42L, autoReply = "Busy"), it.snapshot()) },
            { assertEquals(FocusModeSnapshot(), it.snapshot()) })

        val notification = ScheduledNotificationRecord("n1", "Stretch", "Stand up", 1_900_000_000_000L, "2030-01-01T00:00:00Z")
        roundTrip("notifications.json", ::JsonFileNotificationStore, { it.upsert(notification) },
            { assertEquals(listOf(notification), it.list()) }, { assertNull(it.get("n1")) })

        val task = ScheduledTaskEntry("t1", "Backup", "Run backup", 1_900_000_000_000L, ScheduledTaskRepeatInterval.DAILY,
            createdAt = "2030-01-01T00:00:00Z", sourceConversationId = "c1")
        roundTrip("scheduled-tasks.json", ::JsonFileScheduledTaskStore, { it.upsert(task) },
            { assertEquals(task, it.get("t1")) }, { assertEquals(emptyList<ScheduledTaskEntry>(), it.list()) })

        roundTrip("proactive-tools.json", ::JsonFileProactiveToolStateStore, { store ->
            store.setRunning("weather", true)
            // The tool name is given padded with spaces, yet the state is read back under
            // 'weather'. Names are therefore trimmed, and both calls reach one entry.
            store.setConversationId(" weather ", "c9")
        }, { assertEquals(ProactiveToolState("weather", isRunning = true, conversationId = "c9"), it.getState("weather")) },
            { assertEquals(emptyList<ProactiveToolState>(), it.snapshot()) })

        roundTrip("tool-secrets.json", ::JsonFileToolSecretStore, { it.saveSecrets("weather", mapOf("api_key" to "k1")) },
            { assertEquals(mapOf("api_key" to "k1"), it.getSecrets("weather")) }, { assertTrue(!it.hasSecrets("weather")) })

        // Server name, keys and values are trimmed, and the entry whose value is blank after
        // trimming is dropped.
        roundTrip("mcp-secrets.json", ::JsonFileMcpCredentialStore, { it.saveSecrets(" github ", mapOf(" api_token " to " t0k ", "blank" to " ")) },
            { assertEquals(mapOf("api_token" to "t0k"), it.getSecrets("github")) }, { assertTrue(!it.hasSecrets("github")) })

        // The trigger is not passed separately: on reload, workflow.trigger takes its type and
        // schedule from this Trigger node's config.
        roundTrip("workflows.json", ::JsonFileWorkflowStore, { store ->
            val trigger = WorkflowNodeDefinition(id = "n1", type = "Trigger", label = "Every morning",
                config = buildJsonObject { put("triggerType", JsonPrimitive("schedule")); put("scheduleExpression", JsonPrimitive("daily 09:00")) })
            val step = WorkflowNodeDefinition(id = "n2", type = "notify", label = "Notify")
            store.upsert(WorkflowDefinition(id = "wf-12345", name = "Morning", nodes = listOf(trigger, step),
                edges = listOf(WorkflowEdgeDefinition(fromNodeId = "n1", toNodeId = "n2"))))
            store.recordRun(WorkflowRunRecord(workflowId = "wf-12345", success = true, output = "ok", nodesExecuted = 2))
        }, { store ->
            val workflow = store.get("wf-1")!!
            assertEquals(listOf("schedule", "daily 09:00"), listOf(workflow.trigger?.type, workflow.trigger?.schedule))
            assertEquals(listOf("n1" to "n2"), workflow.edges.map { it.fromNodeId to it.toNodeId })
            assertEquals("ok", store.lastRun("wf-12345")?.output)
        }, { assertNull(it.get("wf-1")) })

        roundTrip("extensions.json", ::JsonFileExtensionsStore, { store ->
            store.upsertSkill(AndroidSkillDefinition("translator", "Translates", "Translate carefully.", triggers = listOf("translate")))
            store.upsertSkill(AndroidSkillDefinition("poet", "Writes poems", "Rhyme.", triggers = listOf("poem")))
            store.upsertMcpServer(AndroidMcpServerConfig("docs", "http://localhost:9000/mcp", listOf("search")))
            store.upsertPlugin(AndroidPluginRecord("p1", "Clock", "Tells time", toolCount = 1))
        }, { store ->
            assertEquals(listOf("translator"), store.resolvePromptSkills("Please translate this").activeSkills.map { it.name })
            assertEquals(listOf("search"), store.listMcpServers().single().toolNames)
            assertEquals("Clock", store.listPlugins().single().name)
        }, { assertEquals(ExtensionsSnapshot(), it.snapshot()) })

        val channel = AndroidChannelConfig(id = "ch1", type = AndroidChannelType.TELEGRAM, name = "Bot",
            credentials = mapOf("bot_token" to "123:abc"), createdAt = "2030-01-01T00:00:00Z")
        // Credentials are part of the equality check, so the token map round-trips as written.
        roundTrip("channels.json", ::JsonFileChannelRegistryStore, { it.upsertConfig(channel) },
            { assertEquals(channel, it.getConfig("ch1")) }, { assertEquals(emptyList<AndroidChannelConfig>(), it.listConfigs()) })
    }

    @Test
    fun scriptedToolsKeepTheirVersionHistoryAndRollBackAsANewVersion() {
        val root = folder.root.resolve("data/scripted-tools")
        val store = JsonFileScriptedToolStore(root)
        store.createTool(ScriptedToolDefinition(name = "greet", description = "Greets", script = "return 'hi'", createdAt = ""))
        // updateTool takes a change summary and the list of changed fields, and moves the tool
        // from version 1 to 2.
        store.updateTool("greet", "Louder", listOf("script")) { it.copy(script = "return 'HI'") }

        val reloaded = JsonFileScriptedToolStore(root)
        assertEquals(2, reloaded.getTool("greet")!!.currentVersion)
        // Rollback copies version 1's script into a new version 3 instead of rewinding, and a
        // third store over the folder also sees version 3.
        val restored = reloaded.rollback("greet", 1)
        assertEquals(listOf(3, 3), listOf(restored.currentVersion, JsonFileScriptedToolStore(root).getTool("greet")!!.currentVersion))
        assertEquals("return 'hi'", restored.script)
        // versionHistory lists only the earlier versions, 1 and 2. The current version 3 is on the
        // tool itself.
        assertEquals(listOf(1, 2), reloaded.versionHistory("greet").map { it.currentVersion })
        // The changelog gains one entry per version, and the rollback entry names the version that
        // was restored.
        assertEquals(listOf("Initial creation", "Louder", "Rolled back to version 1"), restored.changelog.map { it.summary })
    }
}
