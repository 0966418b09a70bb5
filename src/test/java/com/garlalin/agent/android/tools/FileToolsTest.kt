/*
 * Drives the file-related tools end to end through AndroidToolExecutor, each test building an
 * executor from ToolCatalog.default() plus the tools under test and sending JSON argument strings
 * through the shared call and ok helpers. The workspace and document roots live under a fresh
 * TemporaryFolder, so every test starts from empty directories. Steps inside a test depend on one
 * another: later reads, archives, transfers and merges find the files that earlier calls wrote.
 * The mesh test swaps in a gateway that records RPCs instead of sending them, and the PDF test
 * writes its input documents with PDFBox first.
 */
package com.garlalin.agent.android.tools

import org.robolectric.RuntimeEnvironment
import com.garlalin.agent.android.mesh.MeshConfig
import com.garlalin.agent.android.mesh.MeshDeviceType
import com.garlalin.agent.android.mesh.MeshGateway
import com.garlalin.agent.android.mesh.MeshPeerInfo
import com.garlalin.agent.android.mesh.MeshRpcResponse
import com.garlalin.agent.android.mesh.MeshRuntimeSnapshot
import com.garlalin.agent.android.mesh.NoOpMeshGateway
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font
import java.io.File
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileToolsTest {
    @get:Rule
    val tmp = TemporaryFolder()

    @Test
    fun fileManagerAndZipToolWorkInTheWorkspace() {
        // Nothing creates this directory beforehand, so the first write has to make it and notes/
        // as well.
        val workspace = File(tmp.root, "workspace")
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(FileManagerTool(workspace), ZipTool(workspace)))
        executor.call("file_manager", """{"action":"write","path":"notes/a.txt","content":"alpha\nbeta\n"}""").ok()
        // The edit swaps the single occurrence of beta, so the file now holds alpha and gamma,
        // each ending in a newline, which the restored copy is later compared against.
        executor.call("file_manager", """{"action":"edit","path":"notes/a.txt","old_string":"beta","new_string":"gamma"}""").ok()
        // An offset of 2 starts the read at the second line, and the expected text shows the line
        // number right-aligned in four columns and followed by a bar.
        assertTrue(executor.call("file_manager", """{"action":"read","path":"notes/a.txt","offset":2}""").ok().contains("   2| gamma"))
        // recursive is sent as the string "true", and each hit comes back as path:line: text, with
        // the path relative to the workspace.
        assertTrue(executor.call("file_manager", """{"action":"find","pattern":"gamma","recursive":"true"}""").ok().contains("notes/a.txt:2: gamma"))
        // Only the message in the result content is checked here, not the isError flag.
        assertTrue(executor.call("file_manager", """{"action":"read","path":"../outside.txt"}""").content.contains("Path escapes sandbox"))

        // Compressing the notes directory stores its entries under a notes/ prefix, so unpacking
        // into restored yields restored/notes/a.txt.
        executor.call("zip_tool", """{"action":"compress","path":"out/notes.zip","input":"notes"}""").ok()
        assertTrue(executor.call("zip_tool", """{"action":"list","path":"out/notes.zip"}""").ok().contains("notes/a.txt"))
        executor.call("zip_tool", """{"action":"decompress","path":"out/notes.zip","destination":"restored"}""").ok()
        assertEquals("alpha\ngamma\n", File(workspace, "restored/notes/a.txt").readText())
        // diff reads the second file from destination, and identical content gives exactly this
        // sentence.
        assertTrue(executor.call("file_manager", """{"action":"diff","path":"notes/a.txt","destination":"restored/notes/a.txt"}""").ok() == "Files are identical")
        // The whole workspace into an archive inside it: the archive being written is not one of its entries.
        executor.call("zip_tool", """{"action":"compress","path":"all.zip","input":"."}""").ok()
        val entries = executor.call("zip_tool", """{"action":"list","path":"all.zip"}""").ok()
        assertTrue(entries, "restored/notes/a.txt" in entries && "all.zip" !in entries)
    }

    @Test
    fun cloudFilesUseTheLocalOrSharedRoot() {
        // Documents is the local root and SharedDocuments the shared one, and neither exists
        // before the first write.
        val executor = AndroidToolExecutor.withBuiltIns(
            ToolCatalog.default(),
            listOf(CloudFilesTool(File(tmp.root, "Documents"), File(tmp.root, "SharedDocuments"))),
        )
        val written = executor.call("cloud_files", """{"action":"write","path":"plans/trip.md","content":"Lisbon in May"}""")
        // The written file is reported by its canonical path, so the expected value is
        // canonicalised too, which keeps a symlinked temporary directory from breaking the
        // comparison.
        assertEquals(File(tmp.root, "Documents/plans/trip.md").canonicalPath, written.files.single().path)
        executor.call("cloud_files", """{"action":"copy","path":"plans/trip.md","destination":"backup/trip.md"}""").ok()
        // The query is lowercase while the written text is not, so the search matches content
        // regardless of case, and the copy is listed as a content match.
        assertTrue(executor.call("cloud_files", """{"action":"search","query":"lisbon"}""").ok().contains("backup/trip.md (content match)"))
        // The content is base64, so the tool stores the decoded bytes, and the storage argument
        // selects a root other than the local one.
        executor.call("cloud_files", """{"action":"write","path":"x.bin","content":"AAECAwQ=","encoding":"base64","storage":"icloud"}""").ok()
        // Reading with the same storage argument finds the file, and its bytes are reported as
        // binary with their size instead of as text.
        assertTrue(executor.call("cloud_files", """{"action":"read","path":"x.bin","storage":"icloud"}""").ok().startsWith("Binary file (5 B)"))
        // Climbing out of the local root with .. to reach the shared folder gives an error result.
        assertTrue(executor.call("cloud_files", """{"action":"read","path":"../SharedDocuments/x.bin"}""").isError)
    }

    @Test
    fun meshTransferWritesALocalFileOnTheOnlinePeer() {
        val calls = mutableListOf<Triple<String, JsonObject, String?>>()
        // Delegating to NoOpMeshGateway leaves every other gateway member a no-op, and only
        // snapshot and sendRpc are changed.
        val mesh = object : MeshGateway by NoOpMeshGateway() {
            // The snapshot lists one online peer, which is the peer the transfer targets when no
            // target argument is given.
            override fun snapshot() = MeshRuntimeSnapshot(
                config = MeshConfig("mesh-1", "me", "Pixel", MeshDeviceType.IPHONE),
                peers = mapOf("tab" to MeshPeerInfo("tab", "Tablet", MeshDeviceType.IPAD, isOnline = true)),
            )
            override suspend fun sendRpc(toolName: String, arguments: JsonObject, targetDeviceId: String?) =
                MeshRpcResponse("r1", "Written", false).also { calls += Triple(toolName, arguments, targetDeviceId) }
        }
        val file = tmp.newFile("notes.txt").apply { writeText("hi") }
        // The second constructor argument throws if it is invoked, so the transfer must complete
        // without it.
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(MeshTransferTool(mesh) { error("no conversations") }))
        // A destination ending in a slash is treated as a folder, so the source file name is
        // appended, giving Download/notes.txt.
        val result = executor.call("mesh_transfer", """{"source":"${file.path}","destination":"Download/"}""")
        assertEquals("Transferred 2 B to Tablet:Download/notes.txt", result.ok())
        val (tool, arguments, target) = calls.single()
        // The transfer arrives on the peer as a file_manager call, with the file's two bytes sent
        // base64-encoded as content.
        assertEquals(listOf("file_manager", "tab", "Download/notes.txt", "aGk="), listOf(tool, target, arguments.string("path"), arguments.string("content")))
    }

    // create draws with android.graphics.pdf.PdfDocument, whose native part Robolectric lacks, so the
    // PDFs here are written with PDFBox.
    @Test
    fun pdfToolReadsInspectsAndMergesPdfs() {
        val documents = File(tmp.root, "Documents")
        val service = AndroidPdfService(RuntimeEnvironment.getApplication())
        val executor = AndroidToolExecutor.withBuiltIns(ToolCatalog.default(), listOf(PdfTool(service, documents, listOf(documents))))
        documents.mkdirs()
        writePdf(File(documents, "report.pdf"), "Quarterly numbers look good.", "Second page")
        writePdf(File(documents, "annex.pdf"), "Annex")
        // Each page's text follows a marker line carrying its 1-based page number, and the pages
        // are joined by newlines.
        val text = executor.call("pdf_tool", """{"action":"extract_text","file_path":"report.pdf"}""").ok()
        assertEquals("--- Page 1 ---\nQuarterly numbers look good.\n--- Page 2 ---\nSecond page", text)
        val info = executor.call("pdf_tool", """{"action":"info","file_path":"report.pdf"}""").ok()
        // The title comes from the document information set in writePdf, and 612 x 792 points is
        // the size PDFBox gives a new PDPage.
        assertTrue(info, info.contains("Pages: 2") && info.contains("Title: Report") && info.contains("Page Size: 612 x 792 points"))
        val merged = executor.call("pdf_tool", """{"action":"merge","file_paths":"report.pdf, annex.pdf","output_path":"out/both.pdf"}""")
        // Two pages plus one make 3, and the message names only the output file, not its out/
        // folder.
        assertTrue(merged.ok().startsWith("Merged 2 PDFs into both.pdf (3 pages total)"))
        assertTrue(executor.call("pdf_tool", """{"action":"extract_text","file_path":"out/both.pdf"}""").ok().endsWith("--- Page 3 ---\nAnnex"))
        // ../x.pdf lies outside the documents root and does not exist, so fewer than two usable
        // files remain and the merge is refused.
        assertTrue(executor.call("pdf_tool", """{"action":"merge","file_paths":"report.pdf, ../x.pdf"}""").content.contains("Need at least 2 PDF files"))
    }

    /**
     * Writes one page per string, each with its text at (50, 700) in 12-point Helvetica, and gives
     * every file the title Report before saving it.
     */
    private fun writePdf(file: File, vararg pages: String) = PDDocument().use { doc ->
        pages.forEach { text ->
            val page = PDPage().also(doc::addPage)
            PDPageContentStream(doc, page).use {
                it.beginText()
                it.setFont(PDType1Font.HELVETICA, 12f)
                it.newLineAtOffset(50f, 700f)
                it.showText(text)
                it.endText()
            }
        }
        doc.documentInformation.title = "Report"
        doc.save(file)
    }
}
