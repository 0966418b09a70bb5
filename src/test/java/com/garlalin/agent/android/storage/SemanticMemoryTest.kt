/*
 * Checks that SemanticMemory, over a VectorStore and a JsonFileMemoryStore in a temporary folder,
 * replaces a document's chunks when it is indexed again under the same id, while leaving other
 * documents' chunks in place.
 */
package com.garlalin.agent.android.storage

import com.garlalin.agent.android.state.JsonFileMemoryStore
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class SemanticMemoryTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun reindexingADocumentReplacesOnlyItsOwnChunks() = runBlocking {
        val memory = SemanticMemory(VectorStore(File(tmp.root, "vectors.json")), JsonFileMemoryStore(File(tmp.root, "memory.json")))
        memory.indexDocument("d1", "boat.txt", "The sailboat has a blue keel")
        memory.indexDocument("d2", "car.txt", "The car is a red hatchback")
        memory.indexDocument("d1", "boat.txt", "The sailboat has a green keel")
        // A minSimilarity of 0 lets both documents match, and the filter limits results to
        // document chunks. The old blue-keel text must be gone.
        val found = memory.search("sailboat car", limit = 5, minSimilarity = 0f, sourceFilter = VectorSource.DOCUMENT)
        assertEquals(setOf("The sailboat has a green keel", "The car is a red hatchback"), found.map { it.text }.toSet())
    }
}
