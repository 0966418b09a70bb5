package com.garlalin.agent.android.document

import com.garlalin.agent.android.state.JsonFileKnowledgeBaseStore
import com.garlalin.agent.android.tools.AndroidPdfService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KnowledgeBaseImportTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun csvAndTextDocumentsAreStoredChunkedAndFoundWhileAnEmptyFileFails() = runBlocking {
        fun file(name: String, text: String, mimeType: String?) =
            ImportedKnowledgeBaseFile(name, text.toByteArray(), mimeType, text.length.toLong())
        val requester = object : KnowledgeBaseImportRequester {
            override suspend fun importDocuments() = listOf(
                file("sales.csv", "region,revenue\nNorth,1200\nSouth,900", "text/csv"),
                file("notes", "Inverters need yearly checks.", "text/plain"),
                file("empty.txt", "  ", "text/plain"),
            )
        }
        val store = JsonFileKnowledgeBaseStore(folder.root.resolve("kb.json"))
        val service = AndroidKnowledgeBaseImportService(
            requester, store, AndroidPdfService(RuntimeEnvironment.getApplication()), folder.newFolder("scratch"),
        )

        val report = service.importDocuments()!!

        assertEquals(listOf("sales.csv", "notes"), report.importedDocuments.map { it.name })
        assertEquals(listOf("empty.txt: No readable text content found."), report.errors)
        assertEquals("region | revenue\n\nNorth | 1200\nSouth | 900", report.importedDocuments[0].content)
        assertEquals(1, report.importedDocuments[0].chunkCount)
        assertEquals("sales.csv", store.query("north revenue").first().document.name)
        assertEquals("notes", store.query("yearly inverters").single().document.name)
    }
}
