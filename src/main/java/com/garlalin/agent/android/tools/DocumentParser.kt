/*
 * Reads spreadsheet, word-processing and delimited-text documents from memory and returns their
 * contents as plain Kotlin lists, maps and result records. The two archive formats first go
 * through extractZip, which maps each entry name to its bytes; parseXLSX then looks up the
 * workbook, shared-string and worksheet XML in that map, and parseDOCX looks up the document body
 * and core properties. Every XML read builds a fresh parser from newDocumentBuilderFactory, so no
 * parser state carries over between calls. Delimited text is split into records by splitCSVRecords
 * before parseCSVLine breaks each record into fields, and both the XLSX and CSV results cap their
 * rows at maxRows and flag when rows were dropped.
 */
package com.garlalin.agent.android.tools

import java.io.File

import javax.xml.parsers.DocumentBuilderFactory

import org.w3c.dom.Element

/**
 * Document Data Tool — parse XLSX, DOCX, and CSV/TSV files.
 *
 *   parseXLSX(data, sheet?, maxRows?) → { sheets, headers, rows }
 *   parseDOCX(data) → { text, paragraphs, properties }
 *   parseCSV(text, hasHeaders?, delimiter?, maxRows?) → { headers, rows }
 *
 * Uses built-in XML parsing + ZIP reading.
 * All parsing is read-only and stateless.
 */
object DocumentParser {

    // Document XML is untrusted: refuse DOCTYPE declarations and external entities where the parser supports it
    private fun newDocumentBuilderFactory(): DocumentBuilderFactory {
        val factory = DocumentBuilderFactory.newInstance()
        // Each setting is wrapped on its own, so a parser that throws on one feature still
        // receives the rest, and the factory is returned with whichever settings took effect.
        runCatching { factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-general-entities", false) }
        runCatching { factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false) }
        runCatching { factory.isExpandEntityReferences = false }
        return factory
    }

    // ── XLSX Parser ────────────────────────────────────────────────

    data class XLSXResult(
        val sheets: List<String>,
        val activeSheet: String,
        val headers: List<String>?,
        val rows: List<List<Any?>>,
        val rowCount: Int,
        val columnCount: Int,
        val truncated: Boolean = false
    )

    /**
     * Shared strings are read before the sheet because string cells only hold an index into that
     * list; a missing sharedStrings.xml leaves the list empty, so such cells keep their raw index
     * text.
     */
    fun parseXLSX(data: ByteArray, sheet: String? = null, maxRows: Int = 1000): XLSXResult {
        val entries = extractZip(data)

        // Read shared strings
        val sharedStrings = entries["xl/sharedStrings.xml"]?.let { parseSharedStrings(it) } ?: emptyList()

        // Get workbook sheet names
        val workbookXml = entries["xl/workbook.xml"]
            ?: throw IllegalArgumentException("Invalid XLSX: no workbook.xml")
        val sheetNames = parseWorkbookSheetNames(workbookXml)

        // Select sheet; fall back to the first worksheet entry in the archive
        val targetSheet = sheet ?: sheetNames.firstOrNull() ?: "Sheet1"
        /**
         * A name that is not in the workbook gives -1 from indexOf and is clamped to 0, so it
         * reads sheet1.xml; a name in second position maps to index 1 and sheet2.xml.
         */
        val sheetIdx = sheetNames.indexOf(targetSheet).coerceAtLeast(0)
        val sheetPath = "xl/worksheets/sheet${sheetIdx + 1}.xml"
        val sheetXml = entries[sheetPath] ?: entries.keys.firstOrNull { it.startsWith("xl/worksheets/") }?.let { entries[it] }
            ?: throw IllegalArgumentException("Sheet not found: $targetSheet")

        val allRows = parseSheetRows(sheetXml, sharedStrings)
        /**
         * The first row is counted against maxRows as well, because it stays in rows; 1500 sheet
         * rows with the default cap keep 1000 and set truncated.
         */
        val truncated = allRows.size > maxRows
        val rows = allRows.take(maxRows)

        /**
         * Headers repeat the first kept row as text, with empty cells as "", and that row also
         * stays in rows and rowCount.
         */
        val headers = rows.firstOrNull()?.map { it?.toString() ?: "" }
        val maxCols = rows.maxOfOrNull { it.size } ?: 0

        return XLSXResult(
            sheets = sheetNames,
            activeSheet = targetSheet,
            headers = headers,
            rows = rows,
            rowCount = rows.size,
            columnCount = maxCols,
            truncated = truncated
        )
    }

    private fun parseSharedStrings(xml: ByteArray): List<String> {
        val factory = newDocumentBuilderFactory()
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(java.io.ByteArrayInputStream(xml))
        // The list position of each si element is the index that string cells refer to, and all t
        // elements inside one si, such as separate formatting runs, are joined into a single
        // string.
        val siNodes = doc.getElementsByTagName("si")
        val strings = mutableListOf<String>()
        for (i in 0 until siNodes.length) {
            val si = siNodes.item(i) as Element
            val tNodes = si.getElementsByTagName("t")
            val sb = StringBuilder()
            for (j in 0 until tNodes.length) {
                sb.append(tNodes.item(j).textContent ?: "")
            }
            strings.add(sb.toString())
        }
        return strings
    }

    private fun parseWorkbookSheetNames(xml: ByteArray): List<String> {
        val factory = newDocumentBuilderFactory()
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(java.io.ByteArrayInputStream(xml))
        val sheets = doc.getElementsByTagName("sheet")
        val names = mutableListOf<String>()
        for (i in 0 until sheets.length) {
            val el = sheets.item(i) as Element
            names.add(el.getAttribute("name") ?: "Sheet${i + 1}")
        }
        return names
    }

    private fun parseSheetRows(xml: ByteArray, sharedStrings: List<String>): List<List<Any?>> {
        val factory = newDocumentBuilderFactory()
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(java.io.ByteArrayInputStream(xml))
        // getElementsByTagName returns rows in document order, and each row element yields one
        // list even when it has no cells.
        val rowNodes = doc.getElementsByTagName("row")
        val rows = mutableListOf<List<Any?>>()

        for (i in 0 until rowNodes.length) {
            val rowEl = rowNodes.item(i) as Element
            val cellNodes = rowEl.getElementsByTagName("c")
            val rowData = mutableListOf<Any?>()

            for (j in 0 until cellNodes.length) {
                val cell = cellNodes.item(j) as Element
                val type = cell.getAttribute("t")
                val vNodes = cell.getElementsByTagName("v")
                val rawValue = if (vNodes.length > 0) vNodes.item(0).textContent else null

                // A string cell "3" resolves to sharedStrings[3] when that index exists, a "b"
                // cell is true only for "1", and other cells become a Double when numeric, so "42"
                // yields 42.0 and "N/A" stays text.
                val value = when {
                    rawValue == null -> null
                    type == "s" -> {
                        val idx = rawValue.toIntOrNull()
                        if (idx != null && idx < sharedStrings.size) sharedStrings[idx] else rawValue
                    }
                    type == "b" -> rawValue == "1"
                    else -> rawValue.toDoubleOrNull() ?: rawValue
                }
                val col = columnIndex(cell.getAttribute("r"))
                // Padding keeps each value at its sheet column: a first cell at D5 adds three
                // nulls, then the value at index 3. When the reference is missing, or its column
                // is already passed, the value is simply appended.
                if (col != null) while (rowData.size < col) rowData.add(null)
                rowData.add(value)
            }
            rows.add(rowData)
        }
        return rows
    }

    // Zero-based column index from a cell reference such as "C7"; null when absent
    private fun columnIndex(ref: String?): Int? {
        val letters = ref?.takeWhile { it.isLetter() }?.uppercase()
        if (letters.isNullOrEmpty()) return null
        // For "AB12" the letters give A = 1, then 1 * 26 + 2 = 28, and subtracting one gives 27.
        return letters.fold(0) { acc, ch -> acc * 26 + (ch - 'A' + 1) } - 1
    }

    // ── DOCX Parser ────────────────────────────────────────────────

    data class DOCXResult(
        val text: String,
        val paragraphs: List<String>,
        val properties: Map<String, String>,
        val wordCount: Int
    )

    /**
     * Paragraph text is collected first, then the joined text gives the word count, and core
     * properties are read only when the archive contains docProps/core.xml.
     */
    fun parseDOCX(data: ByteArray): DOCXResult {
        val entries = extractZip(data)
        val docXml = entries["word/document.xml"]
            ?: throw IllegalArgumentException("Invalid DOCX: no document.xml")

        val factory = newDocumentBuilderFactory()
        val builder = factory.newDocumentBuilder()
        val doc = builder.parse(java.io.ByteArrayInputStream(docXml))

        val paragraphs = mutableListOf<String>()
        /**
         * The factory is not namespace-aware by default, so these lookups match the literal
         * prefixed names such as w:p and w:t.
         */
        val pNodes = doc.getElementsByTagName("w:p")
        for (i in 0 until pNodes.length) {
            val p = pNodes.item(i) as Element
            val runs = p.getElementsByTagName("w:t")
            val sb = StringBuilder()
            for (j in 0 until runs.length) {
                sb.append(runs.item(j).textContent ?: "")
            }
            val text = sb.toString()
            // Paragraphs that are empty or only whitespace are dropped, so they appear neither in
            // paragraphs nor in the joined text.
            if (text.isNotBlank()) paragraphs.add(text)
        }

        val fullText = paragraphs.joinToString("\n")
        /**
         * "Hello  world\nok" splits into three words; the filter drops the empty string that split
         * returns for leading whitespace or empty text.
         */
        val wordCount = fullText.split("\\s+".toRegex()).filter { it.isNotEmpty() }.size

        // Document properties
        val props = mutableMapOf<String, String>()
        entries["docProps/core.xml"]?.let { coreXml ->
            val coreDoc = newDocumentBuilderFactory().newDocumentBuilder().parse(java.io.ByteArrayInputStream(coreXml))
            listOf("dc:title", "dc:creator", "dc:description", "dc:subject", "cp:lastModifiedBy").forEach { tag ->
                val nodes = coreDoc.getElementsByTagName(tag)
                // The prefix is stripped from the key, so dc:creator is stored as creator, and
                // only the first matching element is used.
                if (nodes.length > 0) props[tag.substringAfter(":")] = nodes.item(0).textContent ?: ""
            }
        }

        return DOCXResult(fullText, paragraphs, props, wordCount)
    }

    // ── CSV/TSV Parser ─────────────────────────────────────────────

    data class CSVResult(
        val headers: List<String>?,
        val rows: List<List<String>>,
        val rowCount: Int,
        val columnCount: Int,
        val truncated: Boolean = false
    )

    /**
     * Blank records are removed before parsing, and maxRows counts only data rows, so with headers
     * on, 5001 lines keep the header plus 5000 rows and truncated stays false.
     */
    fun parseCSV(text: String, hasHeaders: Boolean = true, delimiter: Char = ',', maxRows: Int = 5000): CSVResult {
        val lines = splitCSVRecords(text).filter { it.isNotBlank() }
        val allRows = lines.map { parseCSVLine(it, delimiter) }

        val headers = if (hasHeaders && allRows.isNotEmpty()) allRows.first() else null
        val dataRows = if (hasHeaders) allRows.drop(1) else allRows
        val truncated = dataRows.size > maxRows
        val rows = dataRows.take(maxRows)
        val maxCols = rows.maxOfOrNull { it.size } ?: 0

        return CSVResult(headers, rows, rows.size, maxCols, truncated)
    }

    fun parseCSVFile(file: File, hasHeaders: Boolean = true, delimiter: Char = ',', maxRows: Int = 5000): CSVResult {
        // readText decodes the whole file into memory as UTF-8 before parsing.
        return parseCSV(file.readText(), hasHeaders, delimiter, maxRows)
    }

    private fun parseCSVLine(line: String, delim: Char): List<String> {
        val fields = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0

        while (i < line.length) {
            val c = line[i]
            when {
                // A quote opens quoted mode wherever it appears, and inside quotes a doubled quote
                // adds one literal quote, so a,"b,""c""",d yields a, then b,"c", then d.
                c == '"' && !inQuotes -> inQuotes = true
                c == '"' && inQuotes -> {
                    if (i + 1 < line.length && line[i + 1] == '"') {
                        sb.append('"'); i++
                    } else inQuotes = false
                }
                c == delim && !inQuotes -> {
                    fields.add(sb.toString()); sb.clear()
                }
                else -> sb.append(c)
            }
            i++
        }
        // The field in progress is always added at the end, so a record ending in a delimiter such
        // as "a," yields a trailing empty field.
        fields.add(sb.toString())
        return fields
    }

    // Split text into records on line breaks that are outside quoted fields
    private fun splitCSVRecords(text: String): List<String> {
        val records = mutableListOf<String>()
        val sb = StringBuilder()
        var inQuotes = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            // A doubled quote inside a field flips the state twice, leaving it quoted, so escaped
            // quotes do not end the field early.
            if (c == '"') inQuotes = !inQuotes
            if (!inQuotes && (c == '\n' || c == '\r')) {
                records.add(sb.toString()); sb.clear()
                // A CRLF pair counts as one break, while a lone CR or LF each end a record, so
                // blank lines become empty records that parseCSV later filters out.
                if (c == '\r' && i + 1 < text.length && text[i + 1] == '\n') i++
            } else sb.append(c)
            i++
        }
        // The last record is added even without a trailing newline; if the text ends in a newline
        // this is an empty record.
        records.add(sb.toString())
        return records
    }

    // ── ZIP Extraction ─────────────────────────────────────────────

    private fun extractZip(data: ByteArray): Map<String, ByteArray> {
        val entries = mutableMapOf<String, ByteArray>()
        java.util.zip.ZipInputStream(java.io.ByteArrayInputStream(data)).use { zis ->
            var entry = zis.nextEntry
            while (entry != null) {
                // Directory entries and the __MACOSX/ metadata folder are skipped; entry names are
                // used as keys unchanged, so a repeated name keeps the bytes read last.
                if (!entry.isDirectory && !entry.name.startsWith("__MACOSX/")) {
                    entries[entry.name] = zis.readBytes()
                }
                entry = zis.nextEntry
            }
        }
        return entries
    }
}
