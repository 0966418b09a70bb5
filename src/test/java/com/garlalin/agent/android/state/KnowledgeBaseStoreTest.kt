/*
 * Checks that JsonFileKnowledgeBaseStore splits documents into chunks by paragraph, ranks chunks
 * against query words and reports stats after a reload. TrackingKnowledgeBaseStore forwards calls
 * to it and reports each added document's name and each removed id through its callbacks.
 */
package com.garlalin.agent.android.state

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class KnowledgeBaseStoreTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun documentsAreChunkedQueriedAndRemovedWithTrackingCallbacks() {
        val file = folder.root.resolve("data/knowledge-base.json")
        val added = mutableListOf<String>()
        val removed = mutableListOf<String>()
        val store = TrackingKnowledgeBaseStore(
            JsonFileKnowledgeBaseStore(file),
            onDocumentAdded = { added += it.name },
            onDocumentRemoved = { removed += it },
        )
        val intro = "Solar panels turn sunlight into power."
        // The paragraphs are 38, 790 and 29 characters long. Both the first two and the last two
        // pass 800 together, so the document yields three chunks.
        val manual = store.addDocument("Solar manual", intro + "\n\n" + "x".repeat(790) + "\n\nInverters need yearly checks.")
        store.addDocument("Recipes", "Bake the bread for forty minutes.")
        assertEquals(listOf("Solar manual", "Recipes"), added)
        // Two paragraphs that together pass 800 characters go to separate chunks.
        assertEquals(3, manual.chunkCount)

        val reloaded = TrackingKnowledgeBaseStore(JsonFileKnowledgeBaseStore(file))
        val results = reloaded.query("yearly inverters checks")
        assertEquals(listOf("Inverters need yearly checks."), results.map { it.chunk.text })
        // All three query words appear in that chunk, in a different order, giving a score of
        // exactly 1.0.
        assertEquals(1.0, results.single().score, 1e-9)
        // The four chunks are the manual's three plus one for the 33-character recipe text, which
        // also accounts for the extra 33 characters.
        assertEquals(KnowledgeBaseStats(totalDocuments = 2, totalChunks = 4, totalCharacters = manual.size + 33), reloaded.stats())

        assertTrue(store.removeDocument(manual.id))
        // Removing an unknown id returns false and does not reach onDocumentRemoved, so removed
        // holds only the manual's id.
        assertFalse(store.removeDocument("missing"))
        assertEquals(listOf(manual.id), removed)
        assertEquals(listOf("Recipes"), JsonFileKnowledgeBaseStore(file).listDocuments().map { it.name })
    }
}
