/*
 * Shows a black full-screen list of the agent's tools, grouped into categories, with an optional
 * link to the store at the end. The data comes from the fixed `categories` list in this file.
 * `CapabilitiesView` sets up the scaffold and lazy list and emits one `CategoryCard` per category,
 * in list order, followed by `McpCallout`. Each card draws a header with the tool count, then one
 * `ToolRow` per tool. Each row shows its permission strings as `PermissionBadge` pills. No state
 * is held here: the only thing that can change the output is the presence of the `onVisitStore`
 * callback, which decides whether the callout shows its button.
 */
package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.border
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
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.rounded.Build
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.CameraAlt
import androidx.compose.material.icons.rounded.DesktopWindows
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.LocationOn
import androidx.compose.material.icons.rounded.Message
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Storefront
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.CategoryIcon
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.Theme
import com.garlalin.agent.android.ui.theme.AgentTokens

/**
 * Fixed catalogue read by `CapabilitiesView` and `totalToolCount`, in this order: the list order
 * is the on-screen order of cards, and each inner list order is the row order. Several categories
 * share a theme colour, for example `Theme.toolPIM` for both Organization and Location & Maps. The
 * optional third `ToolInfo` argument lists permission labels; each label must match a case in
 * `PermissionBadge` to get its own tint.
 */
private val categories = listOf(
    ToolCategorySection("Search & Web", Theme.toolWeb, Icons.Rounded.Search, listOf(
        ToolInfo("web_search", "Search the web for real-time information"),
        ToolInfo("web_fetch", "Fetch and extract content from web pages"),
        ToolInfo("url", "Parse, shorten, validate, and manage URLs"),
    )),
    ToolCategorySection("Communication", Theme.toolComms, Icons.Rounded.Message, listOf(
        ToolInfo("send_message", "Send SMS, Telegram, WhatsApp messages", listOf("Messages")),
        ToolInfo("phone_call", "Initiate phone calls to contacts or numbers"),
        ToolInfo("contacts", "Search, read, and create contacts", listOf("Contacts")),
        ToolInfo("notification", "Schedule and manage local notifications", listOf("Notifications")),
        ToolInfo("email", "Compose and send emails with attachments"),
    )),
    ToolCategorySection("Organization", Theme.toolPIM, Icons.Rounded.CalendarMonth, listOf(
        ToolInfo("calendar", "Create, view, and manage calendar events", listOf("Calendar")),
        ToolInfo("reminders", "Create, complete, and manage reminders", listOf("Reminders")),
        ToolInfo("schedule_task", "Schedule autonomous tasks at specific times", listOf("Notifications")),
        ToolInfo("notes", "Create, search, and edit personal notes"),
        ToolInfo("timer_alarm", "Set timers and alarms with notifications", listOf("Notifications")),
    )),
    ToolCategorySection("Location & Maps", Theme.toolPIM, Icons.Rounded.LocationOn, listOf(
        ToolInfo("location", "Get current GPS location, geocode addresses", listOf("Location")),
        ToolInfo("maps", "Search places, get directions, find nearby", listOf("Location")),
        ToolInfo("weather", "Current weather conditions and multi-day forecasts"),
    )),
    ToolCategorySection("Files & Storage", Theme.toolFiles, Icons.Rounded.FolderOpen, listOf(
        ToolInfo("file_manager", "Read, write, list, and delete local files"),
        ToolInfo("cloud_files", "Access and manage cloud storage files", listOf("Storage")),
        ToolInfo("clipboard", "Read from and write to system clipboard"),
        ToolInfo("pdf", "Create, read, extract text, and merge PDFs"),
        ToolInfo("zip", "Compress and extract file archives"),
    )),
    ToolCategorySection("Media", Theme.toolMedia, Icons.Rounded.CameraAlt, listOf(
        ToolInfo("camera", "Capture photos and select from photo library", listOf("Camera", "Photos")),
        ToolInfo("image_analysis", "Analyze, describe, and edit images with AI", listOf("Pro")),
        ToolInfo("tts", "Convert text to natural speech output"),
        ToolInfo("music", "Control playback, search music catalog", listOf("Media")),
        ToolInfo("audio_record", "Record audio and transcribe speech to text", listOf("Microphone", "Speech")),
        ToolInfo("barcode", "Scan and generate barcodes and QR codes", listOf("Camera")),
    )),
    ToolCategorySection("AI & Knowledge", Theme.toolAI, Icons.Rounded.Psychology, listOf(
        ToolInfo("memory", "Persistent long-term memory across conversations"),
        ToolInfo("knowledge_base", "Store and search documents with vector embeddings"),
        ToolInfo("create_tool", "Create custom tools (JS, Python, Ruby, Go, and more)"),
        ToolInfo("extensions", "Manage skills, MCP servers, and plugins", listOf("Network")),
        ToolInfo("self_config", "Modify agent persona, name, and behavior"),
        ToolInfo("render_ui", "Render dynamic native UI interfaces"),
    )),
    ToolCategorySection("Utilities", Theme.toolSystem, Icons.Rounded.Build, listOf(
        ToolInfo("calculator", "Calculate, convert units, list unit categories"),
        ToolInfo("date_time", "Timezone conversions, date math, countdowns"),
        ToolInfo("text_transform", "Encode/decode, hash, shorten/parse URLs"),
        ToolInfo("password_generator", "Generate secure passwords and passphrases"),
        ToolInfo("share", "Share content via system share sheet"),
        ToolInfo("haptics", "Trigger haptic feedback patterns on device"),
    )),
    ToolCategorySection("System", Theme.toolSystem, Icons.Rounded.DesktopWindows, listOf(
        ToolInfo("device_info", "Device model, OS version, battery, storage info"),
        ToolInfo("app_launcher", "Open apps by URL scheme or intent"),
        ToolInfo("shortcuts", "Run automation workflows by name"),
        ToolInfo("location", "GPS, places search, directions, nearby, distance", listOf("Location")),
        ToolInfo("weather", "Current weather and forecasts"),
        ToolInfo("health", "Read steps, heart rate, sleep, and workouts", listOf("Health")),
    )),
    ToolCategorySection("Multi-Agent", Theme.toolAgent, Icons.Rounded.People, listOf(
        ToolInfo("sessions_spawn", "Spawn sub-agent sessions that run in the background"),
        ToolInfo("sessions_list", "List and manage sub-agent sessions"),
        ToolInfo("sessions_history", "View sub-agent message history"),
        ToolInfo("sessions_send", "Send messages to running sub-agents"),
    )),
)

// ToolInfo and ToolCategorySection: one copy each, in ToolInfo.kt and ToolCategorySection.kt.

// MARK: - Capabilities View

@OptIn(androidx.compose.material3.ExperimentalMaterial3Api::class)
@Composable
fun CapabilitiesView(
    capabilities: List<CapabilityUiItem> = emptyList(),
    onBack: () -> Unit,
    onVisitStore: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // The top bar and the scaffold body both use `Color.Black`, so the screen reads as one surface
    // behind the dark `0xFF1C1C1E` cards.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Tools", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Back only calls `onBack`; the caller owns the navigation.
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black,
                ),
            )
        },
        containerColor = Color.Black,
    ) { padding ->
        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.lg),
        ) {
            // The list is inset by the scaffold padding first and then by `Spacing.lg` on each
            // side. The caller's `modifier` is applied to the `LazyColumn`, not to the `Scaffold`.
            // This leading spacer adds a small top gap on top of the `Spacing.lg` item spacing.
            item { Spacer(Modifier.height(Spacing.sm)) }

            // One lazy item per category, so each card, with all of its rows, is composed only
            // when it scrolls into view.
            items(categories) { category ->
                CategoryCard(category = category)
            }

            // The callout always comes after the last category card.
            item {
                // `onVisitStore` is passed through unchanged; a null value hides the store button
                // inside the callout.
                McpCallout(onVisitStore = onVisitStore)
            }

            // Trailing spacer so the callout does not sit flush against the bottom edge when the
            // list is scrolled to its end.
            item { Spacer(Modifier.height(Spacing.lg)) }
        }
    }
}

// MARK: - Category Card

@Composable
private fun CategoryCard(category: ToolCategorySection) {
    // Card for one category. The border uses the category colour at 15% alpha and the same 16dp
    // corner radius as the surface, so the outline follows the rounded edge.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF1C1C1E),
        modifier = Modifier
            .fillMaxWidth()
            .border(0.5.dp, category.color.copy(alpha = 0.15f), RoundedCornerShape(16.dp)),
    ) {
        // `Spacing.sm` separates the header from the first row and each row from the next.
        Column(
            modifier = Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Category header
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Header icon at 28dp, tinted with the category colour so it matches the border
                // and the count pill.
                CategoryIcon(
                    icon = category.icon,
                    color = category.color,
                    size = 28.dp,
                )

                // `weight(1f)` lets the name take all spare width, which pushes the count pill to
                // the right edge; a long name wraps instead of squeezing the pill.
                Text(
                    category.name,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f),
                )

                // `RoundedCornerShape(50)` is 50 percent of the height, which gives a full pill.
                // The fill is the category colour at 10% alpha.
                Surface(
                    shape = RoundedCornerShape(50),
                    color = category.color.copy(alpha = 0.1f),
                ) {
                    // Shows the number of entries in this category, for example "6" for Media; an
                    // empty tools list would show "0".
                    Text(
                        "${category.tools.size}",
                        color = category.color,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                    )
                }
            }

            // Tool rows
            for (tool in category.tools) {
                // Rows are built in a plain loop inside the card, not as lazy items, so a whole
                // category is composed at once.
                ToolRow(tool = tool, categoryColor = category.color)
            }
        }
    }
}

/**
 * Two-line entry for one tool: the name in monospace with badges right-aligned on the first line,
 * and the description below.
 */
@Composable
private fun ToolRow(tool: ToolInfo, categoryColor: Color) {
    // The 3dp vertical padding adds to the card's `Spacing.sm` gap between rows.
    Column(
        modifier = Modifier.padding(vertical = 3.dp),
    ) {
        // The first line is vertically centred so the smaller badge text lines up with the name.
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // This 4dp lead, repeated on the description row, keeps the name and the description
            // aligned on the same left edge.
            Spacer(Modifier.width(4.dp))

            // The name is shown exactly as stored, with underscores, in monospace.
            Text(
                tool.name,
                color = MaterialTheme.colorScheme.onSurface,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
            )

            // The weighted spacer takes the leftover width, so badges always sit at the right end;
            // a tool with no permissions leaves this side empty.
            Spacer(Modifier.weight(1f))

            // Permission badges
            for (perm in tool.permissions) {
                // One badge per permission string, in list order; camera, for example, shows
                // Camera and then Photos.
                PermissionBadge(perm)
            }
        }

        // Second line of the tool entry.
        Row {
            // Same 4dp lead as the name row above.
            Spacer(Modifier.width(4.dp))
            // Limited to two lines; text beyond that is cut off.
            Text(
                tool.description,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                maxLines = 2,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Small pill for one permission label. The tint is looked up by exact, case-sensitive string
 * match.
 */
@Composable
private fun PermissionBadge(permission: String) {
    // Labels are grouped onto shared tints, for example Messages, Contacts and Photos use one
    // colour. Network and any unlisted label fall through to the same grey value.
    val color = when (permission) {
        "Messages", "Contacts", "Photos" -> Color(0xFF22C55E)
        "Calendar", "Reminders" -> Color(0xFFF97316)
        "Location", "Storage" -> Color(0xFF3B82F6)
        "Notifications" -> Color(0xFFEAB308)
        "Camera", "Media" -> Color(0xFFEC4899)
        "Microphone", "Health" -> Color(0xFFEF4444)
        "Speech", "Pro" -> Color(0xFF6366F1)
        "Network" -> Color(0xFF6B7280)
        else -> Color(0xFF6B7280)
    }

    // The pill background is the badge tint at 12% alpha, and the text uses the full tint, so each
    // badge keeps its colour family.
    Surface(
        shape = RoundedCornerShape(50),
        color = color.copy(alpha = 0.12f),
    ) {
        // Text is 10sp, one step below the 11sp description, so badges stay compact on the name
        // line.
        Text(
            permission,
            color = color,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

// MARK: - MCP Callout

@Composable
private fun McpCallout(onVisitStore: (() -> Unit)?) {
    // Card closing the list. It uses the same dark colour and radius as the category cards but has
    // no coloured border.
    Surface(
        shape = RoundedCornerShape(16.dp),
        color = Color(0xFF1C1C1E),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // `Spacing.md` separates the text block from the button when the button is present.
        Column(
            modifier = Modifier.padding(Spacing.lg),
            verticalArrangement = Arrangement.spacedBy(Spacing.md),
        ) {
            // The extension icon sits beside a two-line title block.
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Decorative icon with a null content description, so screen readers skip it. It
                // is tinted from `AgentTokens.accentStart` rather than a category colour.
                Icon(
                    imageVector = Icons.Rounded.Extension,
                    contentDescription = null,
                    tint = AgentTokens.accentStart,
                    modifier = Modifier.padding(end = 4.dp),
                )

                // Title and subtitle stacked in one column beside the icon.
                Column {
                    // Callout text comes from string resources, unlike the hard-coded card and
                    // tool text above.
                    Text(
                        stringResource(R.string.capabilities_extend_mcp),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    // Subtitle in the muted `onSurfaceVariant` colour, matching the tool
                    // descriptions.
                    Text(
                        stringResource(R.string.capabilities_mcp_subtitle),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // The button exists only when a callback is supplied, so the callout can never show a
            // button that does nothing.
            if (onVisitStore != null) {
                // Full-width tonal button; a tap calls `onVisitStore` directly.
                FilledTonalButton(
                    onClick = onVisitStore,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    // Icon kept at 16dp so it matches the button label height; its null
                    // description leaves the label to name the action.
                    Icon(Icons.Rounded.Storefront, null, Modifier.size(16.dp))
                    // Gap between the storefront icon and the label.
                    Spacer(Modifier.width(4.dp))
                    // Button label, taken from string resources.
                    Text(stringResource(R.string.capabilities_visit_store), fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * Adds up the sizes of every category's tools list, so a name listed under two categories, such as
 * location or weather, counts once per listing. With the current lists the sum is
 * 3+5+5+3+5+6+6+6+6+4 = 49.
 */
private val totalToolCount = categories.sumOf { it.tools.size }
