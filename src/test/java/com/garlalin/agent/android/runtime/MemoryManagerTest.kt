/*
 * Checks MemoryManager end to end over a JsonFileMemoryStore seeded with 500 low-importance
 * entries. One store call must redact credential and card text, make the new entry recallable and
 * listable, and push it to peers through MeshSyncEngine. It must also leave the seeded entries
 * compacted away. The gateway reports itself paired and records each sendSyncDeltas payload, so
 * the test can read what peers would receive.
 */
package com.garlalin.agent.android.runtime

import com.garlalin.agent.android.mesh.MeshGateway
import com.garlalin.agent.android.mesh.NoOpMeshGateway
import com.garlalin.agent.android.state.JsonFileMemoryStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MemoryManagerTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun storedMemoryIsRedactedRecalledAndSyncedAndOldOnesArePrunedPastTheLimit() = runBlocking {
        // 500 old, unimportant memories: the next store goes over the limit and compacts them away.
        val file = folder.root.resolve("memory.json")
        file.writeText(buildJsonObject {
            putJsonArray("entries") {
                repeat(500) { i ->
                    addJsonObject {
                        put("id", "old$i"); put("content", "old note $i"); put("importance", 0.3)
                        put("createdAt", "2020-01-01T00:00:00Z")
                    }
                }
            }
        }.toString())
        val store = JsonFileMemoryStore(file)
        val sent = mutableListOf<String>()
        // Delegation to NoOpMeshGateway keeps every other gateway call as a no-op. Only the
        // pairing check and the delta sink are replaced.
        val pairedGateway = object : MeshGateway by NoOpMeshGateway() {
            override fun isPaired() = true
            override suspend fun sendSyncDeltas(payload: String) { sent += payload }
        }
        // Only the store provider is used here. The other providers throw if called, so any
        // unexpected use fails the test.
        val sync = MeshSyncEngine(pairedGateway, { error("unused") }, { store }, { error("unused") }, { error("unused") })
        val manager = MemoryManager(store) { sync }

        val entry = manager.store("My api_key: abcdef123456 and card 4111 1111 1111 1111", listOf("secrets"))

        assertEquals("My [REDACTED_CREDENTIAL] and card [REDACTED_CARD]", entry.content)
        assertEquals(listOf(entry.id), manager.recall("card").map { it.entry.id })
        // list with limit 10 returns just the one new id, not any seeded entry. That is what shows
        // compaction removed the 500 old entries.
        assertEquals(listOf(entry.id), manager.list(limit = 10).map { it.id })
        // Peers get the stored (redacted) text as a memory delta once the 200 ms debounce has passed.
        repeat(50) { if (sent.isEmpty()) delay(100) }
        // single() also checks that exactly one delta payload was sent.
        assertTrue(sent.single().contains("\"entityId\":\"MEM_${entry.id}\""))
        assertTrue(sent.single().contains("My [REDACTED_CREDENTIAL] and card [REDACTED_CARD]"))
    }
}
