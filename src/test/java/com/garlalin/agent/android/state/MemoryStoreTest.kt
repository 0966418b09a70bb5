/*
 * Checks JsonFileMemoryStore: entries written by one store are recalled by words in a second
 * store, and recall raises the stored access count. Tags are trimmed and searched without regard
 * to case, and stats and clear act on the file.
 */
package com.garlalin.agent.android.state

import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class MemoryStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun storedMemoriesAreRecalledByWordsAndTagsAndCountedInStats() {
        val file = folder.root.resolve("data/memory.json")
        val store = JsonFileMemoryStore(file)
        // The tag ' drinks ' is stored trimmed as 'drinks', while 'Preference' keeps its case.
        store.store("User prefers green tea in the morning", listOf("Preference", " drinks "), 0.9)
        store.store("The car is due for service in March", listOf("car"), 1.7)

        val reloaded = JsonFileMemoryStore(file)
        val recalled = reloaded.recall("green tea")
        assertEquals(listOf("User prefers green tea in the morning"), recalled.map { it.entry.content })
        assertEquals(listOf("Preference", "drinks"), recalled.single().entry.tags)
        // A third store reads an access count of 1, so the recall above was written to the file.
        assertEquals(1, JsonFileMemoryStore(file).list().first { it.content.contains("tea") }.accessCount)
        assertEquals(listOf("The car is due for service in March"), reloaded.searchByTag("CAR").map { it.content })

        // Importance is clamped to 1.0, so the average is (0.9 + 1.0) / 2.
        val stats = reloaded.stats()
        assertEquals(2, stats.totalCount)
        assertEquals(0.95, stats.averageImportance, 1e-9)
        // There are three distinct tags: Preference, drinks and car.
        assertEquals(3, stats.uniqueTagCount)
        reloaded.clear()
        assertEquals(MemoryStats(), JsonFileMemoryStore(file).stats())
    }
}
