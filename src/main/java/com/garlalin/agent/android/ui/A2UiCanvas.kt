/*
 * Turns an agent-supplied JSON UI tree into Compose widgets. A2UiCanvas parses the JSON once per
 * distinct string and passes the root to A2UiNodeView, which branches on the node type and
 * recurses into children. Style keys are folded into a single Modifier by styleModifier. Input
 * widgets seed their local state from A2UiStateStore, fall back to the node's own "value", and
 * write every change back, so the store has to be loaded before the tree is drawn. Buttons, forms,
 * alerts and chips report through dispatch to A2UiEventBus, while markdownBlocks and mapPins
 * reduce raw props to simple lists that are drawn as text.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.a2ui.A2UiEvent
import com.garlalin.agent.android.a2ui.A2UiEventBus
import com.garlalin.agent.android.a2ui.A2UiNode
import com.garlalin.agent.android.a2ui.A2UiParser
import com.garlalin.agent.android.a2ui.A2UiStateStore
import com.garlalin.agent.android.a2ui.chartPoints
import com.garlalin.agent.android.a2ui.chartType
import com.garlalin.agent.android.a2ui.frameStyle
import com.garlalin.agent.android.a2ui.tabEntries
import com.garlalin.agent.android.a2ui.timelineEntries
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Renders a render_ui canvas: the JSON is parsed by A2UiParser, form values live in A2UiStateStore
 * (one document at a time, keyed by the canvas JSON) and actions go to the agent through A2UiEventBus.
 */
@Composable
fun A2UiCanvas(canvasJson: String, modifier: Modifier = Modifier) {
    // Keyed on canvasJson, so loading the store and parsing run only when the string changes, and
    // recompositions reuse the same Result. The store is loaded before any widget composes, so the
    // field initializers below see the loaded values. A parse exception is kept in the Result
    // instead of escaping composition.
    val root = remember(canvasJson) {
        A2UiStateStore.load(canvasJson)
        runCatching { A2UiParser.parse(canvasJson) }
    }
    Column(modifier.testTag("a2ui-canvas")) {
        // A failed parse shows the exception message in the error colour, or the exception's
        // toString when it has no message.
        root.fold(
            onSuccess = { A2UiNodeView(it) },
            onFailure = { Text(it.message ?: it.toString(), color = MaterialTheme.colorScheme.error) },
        )
    }
}

/**
 * The action falls back to defaultAction when the node has none, and the value falls back to the
 * node's "value" prop. A button with no action therefore sends "tap".
 */
private fun dispatch(node: A2UiNode, defaultAction: String, value: String? = null) =
    A2UiEventBus.dispatch(A2UiEvent(node.action ?: defaultAction, node.id, node.label, value ?: node.stringProp("value")))

/**
 * Strips one leading '#' and parses the rest as hex. Six digits get full alpha OR'd in, so
 * "#FF0000" becomes 0xFFFF0000, and other lengths are passed to Color unchanged. Null input or a
 * parse failure yields null, so callers keep their default colour.
 */
private fun parseColor(raw: String?): Color? = raw?.removePrefix("#")?.let { hex ->
    runCatching {
        val v = hex.toLong(16)
        if (hex.length == 6) Color(0xFF000000 or v) else Color(v)
    }.getOrNull()
}

/**
 * Returns null when the key is missing, holds an object or array (jsonPrimitive throws, and
 * runCatching absorbs it), or is not numeric.
 */
private fun A2UiNode.styleDouble(key: String): Double? = runCatching { style[key]?.jsonPrimitive?.content?.toDouble() }.getOrNull()

/**
 * Order matters here: size constraints come first, then clip and background, then padding, so the
 * padding lands inside the painted background.
 */
private fun A2UiNode.styleModifier(): Modifier {
    var m: Modifier = Modifier
    frameStyle()?.let { f ->
        f.width?.let { m = m.width(it.dp) }
        f.height?.let { m = m.height(it.dp) }
        // A missing minimum becomes 0dp and a missing maximum becomes unbounded, so only the
        // bounds the frame actually sets constrain the size.
        m = m.sizeIn((f.minWidth ?: 0.0).dp, (f.minHeight ?: 0.0).dp, (f.maxWidth ?: Double.POSITIVE_INFINITY).dp, (f.maxHeight ?: Double.POSITIVE_INFINITY).dp)
    }
    // The corner radius only takes effect when a background colour is present, because the clip is
    // applied only together with it.
    val corner = RoundedCornerShape((styleDouble("cornerRadius") ?: 0.0).dp)
    // Clipping before painting the background makes the fill follow the rounded corners.
    parseColor(runCatching { style["backgroundColor"]?.jsonPrimitive?.content }.getOrNull())?.let { m = m.clip(corner).background(it) }
    styleDouble("padding")?.let { m = m.padding(it.dp) }
    // paddingH and paddingV are always applied (0dp when absent) and add to "padding". For
    // example, padding 8 with paddingH 4 gives 12dp on each horizontal side.
    return m.padding(horizontal = (styleDouble("paddingH") ?: 0.0).dp, vertical = (styleDouble("paddingV") ?: 0.0).dp)
}

@Composable
internal fun A2UiNodeView(node: A2UiNode, modifier: Modifier = Modifier) {
    // The caller's modifier, such as the grid cell weight, comes before the node's own style.
    val m = modifier.then(node.styleModifier())
    val spacing = (node.styleDouble("spacing") ?: 8.0).dp
    val title = node.stringProp("title")
    // Any type not listed below falls through to the else branch, which prints the type name.
    when (node.type) {
        "vstack", "list", "sheet" -> Column(m, verticalArrangement = Arrangement.spacedBy(spacing)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
            node.children.forEach { A2UiNodeView(it) }
            // The "items" strings are drawn as bullets only when the node has no child nodes.
            if (node.children.isEmpty()) node.stringArrayProp("items").forEach { Text("• $it") }
        }
        "hstack" -> Row(m, horizontalArrangement = Arrangement.spacedBy(spacing), verticalAlignment = Alignment.CenterVertically) {
            node.children.forEach { A2UiNodeView(it) }
        }
        "zstack" -> Box(m) { node.children.forEach { A2UiNodeView(it) } }
        "scroll" -> Column(m.heightIn(max = 480.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(spacing)) {
            node.children.forEach { A2UiNodeView(it) }
        }
        "grid" -> Column(m, verticalArrangement = Arrangement.spacedBy(spacing)) {
            // Children are split into rows of `columns` (default 2), and the value is clamped to
            // at least 1 because chunked rejects 0. For example, 5 children with 2 columns give
            // rows of 2, 2 and 1, and each cell gets an equal weight.
            node.children.chunked((node.columns ?: 2).coerceAtLeast(1)).forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(spacing)) { row.forEach { A2UiNodeView(it, Modifier.weight(1f)) } }
            }
        }
        "card", "form" -> Surface(m.fillMaxWidth(), shape = RoundedCornerShape(12.dp), tonalElevation = 2.dp) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(spacing)) {
                title?.let { Text(it, style = MaterialTheme.typography.titleMedium) }
                node.stringProp("subtitle")?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
                node.children.forEach { A2UiNodeView(it) }
                // Card and form share this surface; only a form adds the submit button after its
                // children.
                if (node.type == "form") {
                    // The payload comes from the store, not from the widgets, so a field's value
                    // reaches it only through the store writes in each widget's change handler.
                    Button(onClick = { dispatch(node, "submit", A2UiStateStore.formPayload(node)) }, modifier = Modifier.testTag("a2ui-submit-${node.id}")) {
                        Text(node.stringProp("submitLabel") ?: stringResource(R.string.a2ui_submit))
                    }
                }
            }
        }
        "text" -> Text(
            node.stringProp("content").orEmpty(), m,
            color = parseColor(node.style["foregroundColor"]?.let { runCatching { it.jsonPrimitive.content }.getOrNull() }) ?: Color.Unspecified,
            fontSize = node.styleDouble("fontSize")?.sp ?: androidx.compose.ui.unit.TextUnit.Unspecified,
            fontWeight = if (runCatching { node.style["fontWeight"]?.jsonPrimitive?.content }.getOrNull() in setOf("bold", "semibold", "heavy")) FontWeight.Bold else null,
        )
        "image", "icon" -> Surface(m, shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
            // No image is loaded; the surface shows the icon name, else the alt text, else the src
            // as plain text.
            Text(node.stringProp("icon") ?: node.altText ?: node.src.orEmpty(), Modifier.padding(8.dp), style = MaterialTheme.typography.bodySmall)
        }
        "divider" -> HorizontalDivider(m)
        "spacer" -> Spacer(m.size((node.doubleProp("size") ?: node.styleDouble("spacing") ?: 8.0).dp))
        "button" -> Button(onClick = { dispatch(node, "tap") }, modifier = m.testTag("a2ui-button-${node.id}")) {
            Text(node.label ?: node.stringProp("content") ?: node.stringProp("title").orEmpty())
        }
        "textfield" -> {
            // State is remembered per node id, and a stored value wins over the node's initial
            // "value", so text survives a re-parse of the same document. Every keystroke is also
            // written to the store.
            var text by remember(node.id) { mutableStateOf(A2UiStateStore.stringValue(node.id) ?: node.stringProp("value").orEmpty()) }
            OutlinedTextField(
                value = text,
                onValueChange = { text = it; A2UiStateStore.setString(node.id, it) },
                modifier = m.fillMaxWidth().testTag("a2ui-field-${node.id}"),
                label = node.label?.let { { Text(it) } },
                placeholder = node.stringProp("placeholder")?.let { { Text(it) } },
                singleLine = node.boolProp("multiline") != true,
                visualTransformation = if (node.boolProp("secure") == true) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            )
        }
        "toggle" -> Row(m.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // Same pattern as the text field: store first, then the node value, then false.
            var on by remember(node.id) { mutableStateOf(A2UiStateStore.boolValue(node.id) ?: node.boolProp("value") ?: false) }
            Text(node.label ?: title.orEmpty(), Modifier.weight(1f))
            Switch(checked = on, onCheckedChange = { on = it; A2UiStateStore.setBoolean(node.id, it) })
        }
        "slider" -> Column(m) {
            // The range defaults to 0..100, and the initial value comes from the store, else the
            // node's value, else min.
            val min = node.doubleProp("min") ?: 0.0
            val max = node.doubleProp("max") ?: 100.0
            var v by remember(node.id) { mutableStateOf(A2UiStateStore.doubleValue(node.id) ?: node.doubleProp("value") ?: min) }
            // The label shows one decimal place, so 42 reads "42.0".
            Text("${node.label ?: title.orEmpty()} ${"%.1f".format(v)}")
            Slider(value = v.toFloat(), onValueChange = { v = it.toDouble(); A2UiStateStore.setDouble(node.id, v) }, valueRange = min.toFloat()..max.toFloat())
        }
        "picker" -> Column(m) {
            // Selection may stay null, in which case no chip is selected.
            var selected by remember(node.id) { mutableStateOf(A2UiStateStore.stringValue(node.id) ?: node.stringProp("value")) }
            (node.label ?: title)?.let { Text(it) }
            Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                node.stringArrayProp("options").forEach { option ->
                    FilterChip(selected = option == selected, onClick = { selected = option; A2UiStateStore.setString(node.id, option) }, label = { Text(option) })
                }
            }
        }
        "stepper" -> Row(m, verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Step defaults to 1, and the start value comes from the store, else value, else min,
            // else 0.
            val step = node.intProp("step") ?: 1
            var v by remember(node.id) { mutableIntStateOf(A2UiStateStore.intValue(node.id) ?: node.intProp("value") ?: node.intProp("min") ?: 0) }
            // Clamps to min/max, treating absent bounds as the full Int range. For example, with
            // min 0 and value 0, pressing minus computes -1, which is clamped back to 0.
            fun set(n: Int) { v = n.coerceIn(node.intProp("min") ?: Int.MIN_VALUE, node.intProp("max") ?: Int.MAX_VALUE); A2UiStateStore.setInt(node.id, v) }
            // fill = false lets the label shrink to its text while still leaving room for the
            // buttons.
            Text(node.label ?: title.orEmpty(), Modifier.weight(1f, fill = false))
            OutlinedButton(onClick = { set(v - step) }) { Text("−") }
            Text("$v")
            OutlinedButton(onClick = { set(v + step) }) { Text("+") }
        }
        "table" -> Column(m) {
            val header = node.stringArrayProp("columns")
            // The bold header row appears only when "columns" is given.
            if (header.isNotEmpty()) TableRow(header, FontWeight.Bold)
            (node.arrayProp("rows") ?: JsonArray(emptyList())).forEach { row ->
                val cells = when (row) {
                    is JsonArray -> row.map { runCatching { it.jsonPrimitive.content }.getOrDefault(it.toString()) }
                    is JsonObject -> (header.ifEmpty { row.keys.toList() }).map { k -> row[k]?.let { runCatching { it.jsonPrimitive.content }.getOrDefault(it.toString()) }.orEmpty() }
                    else -> listOf(row.toString())
                }
                TableRow(cells, null)
            }
        }
        "chart" -> Column(m, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            val points = node.chartPoints()
            val total = points.sumOf { it.value }
            // Falls back to 1.0 when there are no points or the largest value is not positive, so
            // the division never uses zero.
            val maxValue = points.maxOfOrNull { it.value }?.takeIf { it > 0 } ?: 1.0
            points.forEach { p ->
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(p.label, Modifier.width(80.dp), style = MaterialTheme.typography.bodySmall)
                    // Bars are scaled to the largest value, and pie slices to the total. For
                    // values 2 and 6, bars give 0.33 and 1.0, while pie gives 0.25 and 0.75. The
                    // width fraction is clamped to 0..1, so negative values draw an empty bar.
                    val fraction = if (node.chartType() == "pie" && total > 0) p.value / total else p.value / maxValue
                    Box(Modifier.weight(1f)) {
                        Box(Modifier.fillMaxWidth(fraction.toFloat().coerceIn(0f, 1f)).height(12.dp).background(parseColor(p.color) ?: MaterialTheme.colorScheme.primary, RoundedCornerShape(4.dp)))
                    }
                    // Whole numbers drop the fraction: 6.0 prints "6" and 2.5 prints "2.5".
                    Text(if (p.value % 1.0 == 0.0) p.value.toLong().toString() else p.value.toString(), style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        "map" -> Column(m) {
            title?.let { Text(it, style = MaterialTheme.typography.titleSmall) }
            // Pins are listed as text lines; a missing title prints as an empty string before the
            // coordinates.
            mapPins(node).forEach { pin -> Text("📍 ${pin.title ?: ""} (${pin.lat}, ${pin.lng})", style = MaterialTheme.typography.bodySmall) }
        }
        "webview", "link" -> {
            val uriHandler = LocalUriHandler.current
            val href = node.href
            // A null href makes the tap do nothing, and a failure to open the URI is swallowed.
            TextButton(onClick = { href?.let { runCatching { uriHandler.openUri(it) } } }, modifier = m) {
                Text(node.label ?: node.stringProp("content") ?: title ?: href.orEmpty())
            }
        }
        "alert" -> {
            // Dismissal lives only in composition state keyed by node id, not in A2UiStateStore.
            var dismissed by remember(node.id) { mutableStateOf(false) }
            if (!dismissed) Surface(m.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = when (node.stringProp("severity")) {
                "error" -> MaterialTheme.colorScheme.errorContainer
                "warning" -> Color(0xFFFFF3CD)
                else -> MaterialTheme.colorScheme.secondaryContainer
            }) {
                Column(Modifier.padding(12.dp)) {
                    title?.let { Text(it, fontWeight = FontWeight.Bold) }
                    (node.stringProp("message") ?: node.stringProp("content"))?.let { Text(it) }
                    node.children.forEach { A2UiNodeView(it) }
                    // Hides the alert, then sends "dismiss" unless the node names its own action.
                    TextButton(onClick = { dismissed = true; dispatch(node, "dismiss") }) { Text(stringResource(R.string.a2ui_dismiss)) }
                }
            }
        }
        "progress" -> node.doubleProp("value")?.let { v ->
            val max = node.doubleProp("max") ?: if (v > 1.0) 100.0 else 1.0
            // Without "max", values above 1 are read as percentages: 0.4 and 40 both fill 40%.
            LinearProgressIndicator(progress = { (v / max).toFloat().coerceIn(0f, 1f) }, modifier = m.fillMaxWidth())
        } ?: CircularProgressIndicator(m.size(24.dp))
        "badge", "chip", "pill" -> AssistChip(onClick = { node.action?.let { dispatch(node, it) } }, label = { Text(node.label ?: node.stringProp("content") ?: title.orEmpty()) }, modifier = m)
        "metric" -> Column(m) {
            Text(title ?: node.label.orEmpty(), style = MaterialTheme.typography.labelMedium)
            // "value" is shown as a raw string, falling back to "number".
            Text(node.stringProp("value") ?: node.stringProp("number").orEmpty(), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            node.stringProp("trend")?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        }
        "markdown" -> Column(m, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            markdownBlocks(node.markdown.orEmpty()).forEach { block ->
                when (block) {
                    is A2UiMarkdownBlock.Heading -> Text(block.text, fontWeight = FontWeight.Bold, fontSize = (22 - 2 * block.level).coerceAtLeast(14).sp)
                    is A2UiMarkdownBlock.Paragraph -> Text(block.text)
                    is A2UiMarkdownBlock.Code -> CodeBox(block.code, block.language)
                    is A2UiMarkdownBlock.Quote -> Text(block.text, Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyMedium.copy(fontStyle = androidx.compose.ui.text.font.FontStyle.Italic))
                    is A2UiMarkdownBlock.ListItem -> Text("${block.marker} ${block.text}")
                    // Divider is a singleton, so it is matched by equality rather than a type
                    // check.
                    A2UiMarkdownBlock.Divider -> HorizontalDivider()
                }
            }
        }
        "code" -> CodeBox(node.stringProp("code") ?: node.stringProp("content").orEmpty(), node.stringProp("language"), m)
        "timeline" -> Column(m, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            node.timelineEntries().forEach { entry ->
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A filled dot marks "done" or "completed"; every other status gets a hollow
                    // one.
                    Text(if (entry.status == "done" || entry.status == "completed") "●" else "○")
                    Column {
                        Text(entry.title, fontWeight = FontWeight.SemiBold)
                        listOfNotNull(entry.timeLabel, entry.subtitle).forEach { Text(it, style = MaterialTheme.typography.bodySmall) }
                        entry.content?.let { Text(it) }
                        // The nested node is drawn only when it has children.
                        entry.childNode?.takeIf { it.children.isNotEmpty() }?.let { A2UiNodeView(it) }
                    }
                }
            }
        }
        "tabs" -> Column(m) {
            val tabs = node.tabEntries()
            // The index starts at 0 and is kept per node id. The coerceAtMost calls below keep it
            // in range if a later document with the same id has fewer tabs.
            var selected by remember(node.id) { mutableIntStateOf(0) }
            if (tabs.isNotEmpty()) {
                TabRow(selectedTabIndex = selected.coerceAtMost(tabs.lastIndex)) {
                    tabs.forEachIndexed { i, tab -> Tab(selected = i == selected, onClick = { selected = i }, text = { Text(tab.title) }) }
                }
                val tab = tabs[selected.coerceAtMost(tabs.lastIndex)]
                Column(Modifier.padding(top = 8.dp)) {
                    // A tab's child node takes priority over its plain text content.
                    tab.childNode?.let { A2UiNodeView(it) } ?: tab.content?.let { Text(it) }
                }
            }
        }
        else -> Text(node.type, m)
    }
}

@Composable
private fun TableRow(cells: List<String>, weight: FontWeight?) {
    // Each cell gets an equal weight, so columns line up only when rows have the same cell count.
    Row(Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
        cells.forEach { Text(it, Modifier.weight(1f), fontWeight = weight, style = MaterialTheme.typography.bodySmall) }
    }
}

@Composable
private fun CodeBox(code: String, language: String?, modifier: Modifier = Modifier) {
    Surface(modifier.fillMaxWidth(), shape = RoundedCornerShape(8.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        // Highlighting is delegated to SyntaxHighlighter, and horizontal scrolling keeps long
        // lines unwrapped.
        Text(SyntaxHighlighter.highlight(code, language), Modifier.horizontalScroll(rememberScrollState()).padding(8.dp), fontFamily = FontFamily.Monospace, fontSize = 12.sp)
    }
}

/** Pins from a map node: "pins" objects (lat/lng or latitude/longitude), else the node's own coordinates. */
private fun mapPins(node: A2UiNode): List<A2UiMapPin> {
    // Tries the keys in order and returns the first one that parses as a number.
    fun num(o: JsonObject, vararg keys: String) = keys.firstNotNullOfOrNull { k -> runCatching { o[k]?.jsonPrimitive?.content?.toDouble() }.getOrNull() }
    val pins = (node.arrayProp("pins") ?: JsonArray(emptyList())).mapNotNull { el ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val lat = num(o, "lat", "latitude") ?: return@mapNotNull null
        val lng = num(o, "lng", "longitude") ?: return@mapNotNull null
        // The title falls back to "label", and a non-primitive title becomes null.
        A2UiMapPin(lat, lng, runCatching { (o["title"] ?: o["label"])?.jsonPrimitive?.content }.getOrNull())
    }
    // The node's own coordinates are used only when no valid pin was found; if either is missing,
    // the result is empty.
    if (pins.isNotEmpty()) return pins
    val lat = node.doubleProp("latitude") ?: node.doubleProp("lat") ?: return emptyList()
    val lng = node.doubleProp("longitude") ?: node.doubleProp("lng") ?: return emptyList()
    return listOf(A2UiMapPin(lat, lng, node.stringProp("title")))
}

/** Splits markdown into the blocks the canvas draws: headings, fenced code, quotes, list items, rules, paragraphs. */
internal fun markdownBlocks(markdown: String): List<A2UiMarkdownBlock> {
    // Consecutive plain lines build up one paragraph joined by spaces. flush emits it on a blank
    // line, before any other block, and at the end.
    val blocks = mutableListOf<A2UiMarkdownBlock>()
    val lines = markdown.lines()
    val paragraph = StringBuilder()
    fun flush() { if (paragraph.isNotBlank()) blocks += A2UiMarkdownBlock.Paragraph(paragraph.toString().trim()); paragraph.clear() }
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        val trimmed = line.trim()
        when {
            // Collects raw lines up to the closing fence. The shared i++ at the bottom of the loop
            // then skips that fence, and an unclosed fence takes the rest of the text.
            trimmed.startsWith("```") -> {
                flush()
                val language = trimmed.removePrefix("```").trim().ifBlank { null }
                val code = mutableListOf<String>()
                i++
                while (i < lines.size && !lines[i].trim().startsWith("```")) code += lines[i++]
                blocks += A2UiMarkdownBlock.Code(language, code.joinToString("\n"))
            }
            // The level is the count of leading '#'. For example, "## Setup" gives level 2 with
            // text "Setup".
            trimmed.startsWith("#") -> { flush(); blocks += A2UiMarkdownBlock.Heading(trimmed.takeWhile { it == '#' }.length, trimmed.trimStart('#').trim()) }
            trimmed.startsWith(">") -> { flush(); blocks += A2UiMarkdownBlock.Quote(trimmed.removePrefix(">").trim()) }
            // Only the exact forms "---" and "***" are rules. They are checked before the list
            // cases, so "***" is not read as a list item.
            trimmed == "---" || trimmed == "***" -> { flush(); blocks += A2UiMarkdownBlock.Divider }
            trimmed.startsWith("- ") || trimmed.startsWith("* ") -> { flush(); blocks += A2UiMarkdownBlock.ListItem("•", trimmed.substring(2).trim()) }
            // The marker keeps its punctuation: "3) Go" gives marker "3)" and text "Go".
            Regex("^\\d+[.)] ").containsMatchIn(trimmed) -> { flush(); blocks += A2UiMarkdownBlock.ListItem(trimmed.substringBefore(' '), trimmed.substringAfter(' ').trim()) }
            trimmed.isEmpty() -> flush()
            else -> paragraph.append(trimmed).append(' ')
        }
        // This single increment advances past ordinary lines and past a closing code fence alike.
        i++
    }
    // Emits any paragraph still pending at the end of the text.
    flush()
    return blocks
}
