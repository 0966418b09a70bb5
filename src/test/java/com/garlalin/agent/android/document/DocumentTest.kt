/*
 * Covers two document paths. AndroidKnowledgeBaseImportService turns the files returned by an
 * import requester into stored, chunked knowledge-base documents and collects per-file errors in
 * its report. ConversationPdfExporter names a PDF from the conversation title and id and passes
 * the text to a PdfService. The import test queries a JsonFileKnowledgeBaseStore afterwards to
 * check that the stored documents can be found. The export test records the create call instead of
 * producing a real PDF.
 */
package com.garlalin.agent.android.document

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.state.JsonFileKnowledgeBaseStore
import com.garlalin.agent.android.tools.AndroidPdfService
import com.garlalin.agent.android.tools.PdfService
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DocumentTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun csvAndTextDocumentsAreStoredChunkedAndFoundWhileAnEmptyFileFails() = runBlocking {
        // The size is the character count, which equals the byte count here because every text is
        // ASCII.
        fun file(name: String, text: String, mimeType: String?) =
            ImportedKnowledgeBaseFile(name, text.toByteArray(), mimeType, text.length.toLong())
        val requester = object : KnowledgeBaseImportRequester {
            override suspend fun importDocuments() = listOf(
                file("sales.csv", "region,revenue\n\"North\nEast\",1200\nSouth,900", "text/csv"), // a quoted field holds a line break
                file("notes", "Inverters need yearly checks.", "text/plain"),
                file("empty.txt", "  ", "text/plain"),
            )
        }
        val store = JsonFileKnowledgeBaseStore(folder.root.resolve("kb.json"))
        val service = AndroidKnowledgeBaseImportService(
            requester, store, AndroidPdfService(RuntimeEnvironment.getApplication()), folder.newFolder("scratch"),
        )

        // The !! fails the test if the import returns no report.
        val report = service.importDocuments()!!

        // The whitespace-only file produces an error, while the other two files still import in
        // order.
        assertEquals(listOf("sales.csv", "notes"), report.importedDocuments.map { it.name })
        assertEquals(listOf("empty.txt: No readable text content found."), report.errors)
        // Cells are joined with " | " and a blank line follows the header row. The quoted field
        // keeps its line break, giving "North\nEast | 1200".
        assertEquals("region | revenue\n\nNorth\nEast | 1200\nSouth | 900", report.importedDocuments[0].content)
        assertEquals(1, report.importedDocuments[0].chunkCount)
        // first is used because several documents may match the query, so this only checks that
        // the CSV ranks highest.
        assertEquals("sales.csv", store.query("north revenue").first().document.name)
        assertEquals("notes", store.query("yearly inverters").single().document.name)
    }

    @Test
    fun conversationIsExportedAsPdfUnderItsSanitizedTitle() = runBlocking {
        val created = mutableListOf<String>()
        // Only create is expected to be called. The other methods throw if reached.
        val pdf = object : PdfService {
            override suspend fun extractText(file: File) = error("unused")
            override suspend fun info(file: File) = error("unused")
            override suspend fun merge(inputs: List<File>, outputFile: File) = error("unused")
            override suspend fun create(text: String, title: String, outputFile: File) {
                created += "$title|$text|${outputFile.name}"
            }
        }
        val conversation = Conversation(
            id = "abcdef123456", title = " Solar plan: v2 ",
            messages = listOf(textMessage(MessageRole.USER, "Check the inverters")),
        )

        val file = ConversationPdfExporter(pdf, folder.root).export(conversation)

        // The title is trimmed, then its colon and space each become "_", giving "Solar_plan__v2".
        // A dash and the first eight characters of the id, "abcdef12", are added before ".pdf".
        assertEquals("Solar_plan__v2-abcdef12.pdf", file.name)
        // create receives the untrimmed title, while the text begins with the trimmed title, a
        // blank line, and then each message as "User: ...".
        assertEquals(listOf(" Solar plan: v2 | Solar plan: v2 \n\nUser: Check the inverters|Solar_plan__v2-abcdef12.pdf"), created)
    }
}
