/*
 * Shows a settings screen where the user can switch the agent's tools on or off, search them and
 * delete custom tools. The built-in tools come from a fixed catalogue in this file, and custom
 * tools come from the caller. Enabled state is not stored here: built-in tools are off when their
 * name is in `disabledTools`, and custom tools are off when `isActive` is false. Every change goes
 * back out through the callbacks, and the caller must recompose with new inputs before the screen
 * shows the new state. `ToolsManagementView` filters both lists by the search text and builds a
 * lazy list from the private row composables below.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.*
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SearchBar
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.Theme
import com.garlalin.agent.android.ui.ToolManagementItem

/**
 * Fixed catalogue of 10 categories holding 45 built-in tools (2+5+4+2+5+6+7+6+4+4). Each tool name
 * appears only once, which the list keys further down rely on. Each entry's name is the string
 * matched against `disabledTools` and passed to `onSetToolEnabled`, so renaming an entry here cuts
 * it off from any disabled state already saved under the old name.
 */
private val allCategories = listOf(
    ToolCategoryUI("Search & Web", Theme.toolWeb, Icons.Rounded.Search, listOf(
        ToolEntryUI("web_search", Icons.Rounded.Search, "Search the web for any information (universal fallback)"),
        ToolEntryUI("web_fetch", Icons.Rounded.Language, "Fetch and extract content from web pages"),
    )),
    ToolCategoryUI("Communication", Theme.toolComms, Icons.Rounded.Message, listOf(
        ToolEntryUI("send_message", Icons.Rounded.Message, "Send SMS and messages"),
        ToolEntryUI("phone_call", Icons.Rounded.Phone, "Initiate phone calls"),
        ToolEntryUI("contacts", Icons.Rounded.People, "Search, view, and create contacts"),
        ToolEntryUI("email", Icons.Rounded.Email, "Compose and send emails"),
        ToolEntryUI("notification", Icons.Rounded.Notifications, "Schedule local push notifications"),
    )),
    ToolCategoryUI("Organization", Theme.toolPIM, Icons.Rounded.CalendarMonth, listOf(
        ToolEntryUI("calendar", Icons.Rounded.CalendarMonth, "View and create calendar events (ISO8601 dates)"),
        ToolEntryUI("reminders", Icons.Rounded.CheckCircle, "Create and manage reminders"),
        ToolEntryUI("schedule_task", Icons.Rounded.Schedule, "Schedule autonomous agent tasks with cron expressions"),
        ToolEntryUI("notes", Icons.Rounded.StickyNote2, "Create and edit notes"),
    )),
    ToolCategoryUI("Location & Weather", Color(0xFF3B82F6), Icons.Rounded.LocationOn, listOf(
        ToolEntryUI("location", Icons.Rounded.MyLocation, "GPS location, place search, directions, nearby, distance"),
        ToolEntryUI("weather", Icons.Rounded.WbCloudy, "Weather and forecasts for any city (multi-language)"),
    )),
    ToolCategoryUI("Files & Storage", Theme.toolFiles, Icons.Rounded.FolderOpen, listOf(
        ToolEntryUI("file_manager", Icons.Rounded.FolderOpen, "Read, write, list, delete files in app sandbox"),
        ToolEntryUI("cloud_files", Icons.Rounded.Cloud, "Access cloud storage files"),
        ToolEntryUI("clipboard", Icons.Rounded.ContentCopy, "Read and write clipboard content"),
        ToolEntryUI("pdf_tool", Icons.Rounded.Description, "Read, create, and edit PDF documents"),
        ToolEntryUI("zip_tool", Icons.Rounded.Storage, "Compress and extract ZIP archives"),
    )),
    ToolCategoryUI("Media", Theme.toolMedia, Icons.Rounded.CameraAlt, listOf(
        ToolEntryUI("camera", Icons.Rounded.CameraAlt, "Capture photos and select from library"),
        ToolEntryUI("media", Icons.Rounded.Visibility, "Analyze images and video with AI vision"),
        ToolEntryUI("tts", Icons.Rounded.VolumeUp, "Text-to-speech voice output"),
        ToolEntryUI("music", Icons.Rounded.MusicNote, "Control music playback"),
        ToolEntryUI("audio_record", Icons.Rounded.Mic, "Record and transcribe audio"),
        ToolEntryUI("barcode", Icons.Rounded.QrCode, "Scan and generate barcodes and QR codes"),
    )),
    ToolCategoryUI("AI & Knowledge", Theme.toolAI, Icons.Rounded.Psychology, listOf(
        ToolEntryUI("memory", Icons.Rounded.Psychology, "Long-term memory that persists across sessions"),
        ToolEntryUI("knowledge_base", Icons.Rounded.LibraryBooks, "Store and search documents with vector embeddings"),
        ToolEntryUI("create_tool", Icons.Rounded.Handyman, "Create custom JavaScript tools at runtime"),
        ToolEntryUI("extensions", Icons.Rounded.DeviceHub, "Manage skills, MCP servers, and plugins"),
        ToolEntryUI("store_search", Icons.Rounded.Storefront, "Search and install from the marketplace"),
        ToolEntryUI("self_config", Icons.Rounded.Settings, "Modify agent persona and settings"),
        ToolEntryUI("render_ui", Icons.Rounded.ViewInAr, "Render dynamic native UI components"),
    )),
    ToolCategoryUI("Utilities", Theme.toolSystem, Icons.Rounded.Build, listOf(
        ToolEntryUI("calculator", Icons.Rounded.Functions, "Math expressions and unit conversion"),
        ToolEntryUI("date_time", Icons.Rounded.Timer, "Date, time, and timezone operations"),
        ToolEntryUI("text_transform", Icons.Rounded.TextFields, "Encode/decode, hash, URL shorten/parse"),
        ToolEntryUI("password_gen", Icons.Rounded.Password, "Generate secure random passwords"),
        ToolEntryUI("share", Icons.Rounded.Share, "Share content via system share sheet"),
        ToolEntryUI("haptics", Icons.Rounded.Vibration, "Trigger haptic feedback patterns"),
    )),
    ToolCategoryUI("System & Device", Color(0xFF6B7280), Icons.Rounded.Smartphone, listOf(
        ToolEntryUI("device_info", Icons.Rounded.PhoneAndroid, "Device, battery, storage, network info"),
        ToolEntryUI("app_launcher", Icons.Rounded.RocketLaunch, "Open apps and URL schemes"),
        ToolEntryUI("shortcuts", Icons.Rounded.Memory, "Run automation shortcuts"),
        ToolEntryUI("health", Icons.Rounded.TouchApp, "Health data: steps, heart rate, sleep, workouts"),
    )),
    ToolCategoryUI("Multi-Agent", Theme.toolAgent, Icons.Rounded.Groups, listOf(
        ToolEntryUI("sessions_spawn", Icons.Rounded.PersonAdd, "Spawn sub-agent sessions in the background"),
        ToolEntryUI("sessions_list", Icons.Rounded.Storage, "List sub-agent sessions"),
        ToolEntryUI("sessions_history", Icons.Rounded.Schedule, "View sub-agent message history"),
        ToolEntryUI("sessions_send", Icons.Rounded.Send, "Send messages to running sub-agents"),
    )),
)

/**
 * Stateless apart from the search UI. The counts and filtered lists are computed again on every
 * recomposition from the current `disabledTools` and `customTools`, so a toggle only shows once
 * the caller sends back updated inputs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ToolsManagementView(
    disabledTools: Set<String>,
    customTools: List<ToolManagementItem>,
    onSetToolEnabled: (String, Boolean) -> Unit,
    onEnableAll: () -> Unit,
    onDeleteCustomTool: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Held with `remember`, so the query survives recomposition but is reset when the composable
    // leaves the composition or is recreated.
    var searchQuery by remember { mutableStateOf("") }
    // Controls whether the search bar is expanded. Submitting a search collapses it.
    var isSearchActive by remember { mutableStateOf(false) }

    // Summary totals always cover the whole catalogue, not the search result. So the top header
    // does not change while filtering, unlike the category headers.
    val totalBuiltIn = allCategories.sumOf { it.tools.size }
    val totalCustom = customTools.size
    val totalTools = totalBuiltIn + totalCustom
    // Only catalogue names are counted, so a name in `disabledTools` that matches no built-in tool
    // does not lower the enabled count. Example: `disabledTools` = {"email", "music", "unknown"}
    // gives 2 disabled built-in tools.
    val disabledBuiltIn = allCategories.flatMap { it.tools }.count { it.name in disabledTools }
    // Custom tools carry their own flag and are never looked up in `disabledTools`.
    val disabledCustom = customTools.count { !it.isActive }
    val disabledCount = disabledBuiltIn + disabledCustom
    // Example: 45 built-in plus 2 custom gives 47 in total. With "email" and "music" disabled and
    // one custom tool inactive, 3 are disabled and the header reads "44/47".
    val enabledCount = totalTools - disabledCount

    // Keep only categories that still have a matching tool
    val filteredCategories =
        if (searchQuery.isBlank()) allCategories
        else {
            // Matching is a case-insensitive substring test on name or description. The query is
            // not trimmed, so leading or trailing spaces take part in the match.
            val query = searchQuery.lowercase()
            allCategories.mapNotNull { cat ->
                val filtered = cat.tools.filter {
                    it.name.lowercase().contains(query) || it.description.lowercase().contains(query)
                }
                // A category with no matches is dropped, so no empty header appears. Example: the
                // query "send" keeps Communication with send_message and email (found through
                // "send emails"), and Multi-Agent with only sessions_send.
                if (filtered.isNotEmpty()) cat.copy(tools = filtered) else null
            }
        }

    // Same matching rule as for built-in tools, applied to the caller's custom list.
    val filteredCustomTools =
        if (searchQuery.isBlank()) customTools
        else {
            val query = searchQuery.lowercase()
            customTools.filter {
                it.name.lowercase().contains(query) || it.description.lowercase().contains(query)
            }
        }

    // The top bar's container is transparent, so the screen's background colour shows behind the
    // title.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tools Management", maxLines = 1) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Rounded.ArrowBack, contentDescription = "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { paddingValues ->
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues),
        ) {
            // The search bar is the first list item, so it scrolls away with the content instead
            // of staying pinned.
            item {
                SearchBar(
                    query = searchQuery,
                    onQueryChange = { searchQuery = it },
                    onSearch = { isSearchActive = false },
                    active = isSearchActive,
                    onActiveChange = { isSearchActive = it },
                    placeholder = { Text("Search tools...") },
                    leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null, modifier = Modifier.size(20.dp)) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.md, vertical = Spacing.xs),
                ) {
                    // The clear button sits in the search bar's expanded content, so it is only
                    // reachable while the bar is active and the query is not empty.
                    if (searchQuery.isNotEmpty()) {
                        IconButton(onClick = { searchQuery = "" }) {
                            Icon(Icons.Rounded.Close, contentDescription = "Clear search")
                        }
                    }
                }
            }

            item {
                // `allEnabled` is true only when nothing is disabled across both built-in and
                // custom tools. This greys out "Enable All" even while a search hides some tools.
                SummaryHeader(
                    enabledCount = enabledCount,
                    totalCount = totalTools,
                    customCount = totalCustom,
                    allEnabled = disabledBuiltIn == 0 && disabledCustom == 0,
                    onEnableAll = onEnableAll,
                )
            }

            // The custom section and its trailing divider are left out entirely when no custom
            // tool exists or none matches the query.
            if (filteredCustomTools.isNotEmpty()) {
                item {
                    // The header counts only the custom tools that match the query. Its toggle
                    // reads the current flags when clicked: if every visible custom tool is active
                    // it turns them all off, otherwise it turns them all on. Hidden custom tools
                    // are left unchanged.
                    CategoryHeaderRow(
                        name = "Custom Tools",
                        icon = Icons.Rounded.Handyman,
                        color = Color(0xFFF97316),
                        enabledCount = filteredCustomTools.count { it.isActive },
                        totalCount = filteredCustomTools.size,
                        allEnabled = filteredCustomTools.all { it.isActive },
                        onToggleAll = {
                            val allActive = filteredCustomTools.all { it.isActive }
                            filteredCustomTools.forEach { onSetToolEnabled(it.name, !allActive) }
                        },
                    )
                }
                // LazyColumn needs unique keys. The "custom-" prefix stops a custom tool whose
                // name equals a built-in tool's name from clashing with that tool's "tool-" key.
                items(filteredCustomTools, key = { "custom-${it.name}" }) { tool ->
                    CustomToolRow(
                        name = tool.name,
                        description = tool.description,
                        isEnabled = tool.isActive,
                        onToggle = { onSetToolEnabled(tool.name, it) },
                        onDelete = { onDeleteCustomTool(tool.name) },
                    )
                }
                // Divider separating the custom section from the first built-in category.
                item { HorizontalDivider(modifier = Modifier.padding(vertical = Spacing.sm)) }
            }

            // Each category adds three kinds of list items in order: its header, one row per
            // visible tool, and a divider.
            filteredCategories.forEach { category ->
                val categoryEnabled = category.tools.count { it.name !in disabledTools }
                // Both values are computed over the filtered tools, so during a search the header
                // shows counts such as "1/1" for the matching subset only.
                val categoryAllEnabled = category.tools.all { it.name !in disabledTools }

                // The header key is built from the category name, so category names must stay
                // distinct from one another.
                item(key = "header-${category.name}") {
                    CategoryHeaderRow(
                        name = category.name,
                        icon = category.icon,
                        color = category.color,
                        enabledCount = categoryEnabled,
                        totalCount = category.tools.size,
                        allEnabled = categoryAllEnabled,
                        onToggleAll = {
                            if (categoryAllEnabled) {
                                category.tools.forEach { onSetToolEnabled(it.name, false) }
                            } else {
                                category.tools.forEach { onSetToolEnabled(it.name, true) }
                            }
                        },
                    )
                }

                // Each row gets the category's colour. Its switch state is read directly from
                // `disabledTools`, so it shows whatever the caller last passed in.
                items(category.tools, key = { "tool-${it.name}" }) { tool ->
                    ToolRow(
                        name = tool.name,
                        description = tool.description,
                        icon = tool.icon,
                        color = category.color,
                        isEnabled = tool.name !in disabledTools,
                        onToggle = { onSetToolEnabled(tool.name, it) },
                    )
                }

                // A divider follows every category, including the last one.
                item {
                    HorizontalDivider(modifier = Modifier.padding(vertical = Spacing.sm))
                }
            }

            // Bottom space so the last row can scroll clear of the screen edge.
            item {
                Spacer(Modifier.height(Spacing.xxl))
            }
        }
    }
}

/**
 * Shows the overall enabled/total count, a badge with the number of custom tools, and the "Enable
 * All" action. The button is disabled once `allEnabled` is true, so clicking it is only possible
 * while something is off.
 */
@Composable
private fun SummaryHeader(
    enabledCount: Int,
    totalCount: Int,
    customCount: Int,
    allEnabled: Boolean,
    onEnableAll: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Column {
            Text(
                text = "$enabledCount/$totalCount",
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.headlineSmall.copy(
                    fontWeight = FontWeight.Bold,
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                ),
            )
            Text(
                text = "Tools Enabled",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The weighted spacer takes up the free width, pushing the badge and button to the end of
        // the row.
        Spacer(Modifier.weight(1f))

        // The badge and its trailing gap are shown only when at least one custom tool exists.
        // Example: 2 custom tools shows "2 custom".
        if (customCount > 0) {
            Text(
                text = "$customCount custom",
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(Color(0xFFF97316).copy(alpha = 0.1f))
                    .padding(horizontal = Spacing.sm, vertical = 3.dp),
                color = Color(0xFFF97316),
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(Spacing.sm))
        }

        TextButton(onClick = onEnableAll, enabled = !allEnabled) {
            Text("Enable All")
        }
    }
}

/**
 * Header for one group of tools, shared by the built-in categories and the custom section. The
 * caller computes the counts and the toggle action; this composable only draws them.
 */
@Composable
private fun CategoryHeaderRow(
    name: String,
    icon: ImageVector,
    color: Color,
    enabledCount: Int,
    totalCount: Int,
    allEnabled: Boolean,
    onToggleAll: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = color,
        )
        Spacer(Modifier.width(Spacing.sm))
        Text(
            text = name,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall.copy(fontWeight = FontWeight.SemiBold),
        )

        // Pushes the count and the toggle icon to the end of the row.
        Spacer(Modifier.weight(1f))

        Text(
            text = "$enabledCount/$totalCount",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelSmall.copy(
                fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
            ),
        )

        Spacer(Modifier.width(Spacing.sm))

        // The toggle icon reflects `allEnabled` and does not itself choose the action;
        // `onToggleAll` decides what the click does.
        IconButton(
            onClick = onToggleAll,
            modifier = Modifier.size(28.dp),
        ) {
            val toggleIcon = if (allEnabled) Icons.Rounded.CheckCircle else Icons.Rounded.RadioButtonUnchecked
            // The tint fades between the group colour and the muted variant colour when
            // `allEnabled` flips, instead of jumping.
            val animatedColor by animateColorAsState(
                targetValue = if (allEnabled) color else MaterialTheme.colorScheme.onSurfaceVariant,
                label = "toggleColor",
            )
            Icon(
                imageVector = toggleIcon,
                contentDescription = if (allEnabled) "Disable all" else "Enable all",
                modifier = Modifier.size(22.dp),
                tint = animatedColor,
            )
        }
    }
}

/**
 * One row for a built-in tool. Both tapping the whole row and flipping the switch report the new
 * desired state through `onToggle`, never the current one.
 */
@Composable
private fun ToolRow(
    name: String,
    description: String,
    icon: ImageVector,
    color: Color,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
) {
    // A tap on the row sends the opposite of `isEnabled`. Example: tapping an enabled tool calls
    // `onToggle(false)`.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(!isEnabled) }
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // A disabled tool's icon fades to the muted variant colour at 50 percent alpha. The change
        // is animated.
        val iconColor by animateColorAsState(
            targetValue = if (isEnabled) color else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            label = "iconColor",
        )
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = iconColor,
        )
        Spacer(Modifier.width(Spacing.md))
        // The weighted column takes the remaining width. The name is cut to 1 line and the
        // description to 2, so long text cannot push the switch off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = if (isEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                ),
                maxLines = 1,
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        Spacer(Modifier.width(Spacing.sm))
        // The checked thumb uses the category colour, and the checked track uses the same colour
        // at 60 percent alpha.
        Switch(
            checked = isEnabled,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = color,
                checkedTrackColor = color.copy(alpha = 0.6f),
            ),
        )
    }
}

/**
 * Row for a caller-supplied tool, with the same toggle behaviour as `ToolRow`. It uses a fixed
 * icon and colour, and adds a delete button that calls `onDelete` directly, without asking for
 * confirmation.
 */
@Composable
private fun CustomToolRow(
    name: String,
    description: String,
    isEnabled: Boolean,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onToggle(!isEnabled) }
            .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        val iconColor by animateColorAsState(
            targetValue = if (isEnabled) Color(0xFFF97316) else MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f),
            label = "customIconColor",
        )
        Icon(
            imageVector = Icons.Rounded.Handyman,
            contentDescription = null,
            modifier = Modifier.size(22.dp),
            tint = iconColor,
        )
        Spacer(Modifier.width(Spacing.md))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = name,
                color = if (isEnabled) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium.copy(
                    fontFamily = androidx.compose.ui.text.font.FontFamily.Monospace,
                ),
                maxLines = 1,
            )
            Text(
                text = description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                maxLines = 2,
            )
        }
        // The delete button sits between the text and the switch. A tap on the button goes to the
        // button, not to the row's own click handler.
        Spacer(Modifier.width(Spacing.xs))
        IconButton(onClick = onDelete, modifier = Modifier.size(32.dp)) {
            Icon(
                imageVector = Icons.Rounded.Delete,
                contentDescription = "Delete $name",
                modifier = Modifier.size(18.dp),
                tint = MaterialTheme.colorScheme.error.copy(alpha = 0.7f),
            )
        }
        // The switch uses the same fixed colour literal as the summary badge and the custom
        // section header, keeping custom tools visually grouped.
        Switch(
            checked = isEnabled,
            onCheckedChange = onToggle,
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color(0xFFF97316),
                checkedTrackColor = Color(0xFFF97316).copy(alpha = 0.6f),
            ),
        )
    }
}
