/*
 * Renders the conversation-template UI in Jetpack Compose: an empty-chat hero that lays out
 * suggested templates as a two-column grid of chips, and a modal picker for browsing and searching
 * the whole catalog. Both entry composables read the first configured locale from the context and
 * pass it down, so names, descriptions and template bodies come out localized. Choices leave only
 * through callbacks, and the caller decides what happens next, including closing the dialog. The
 * picker keeps its category and query in saveable state and reruns
 * ConversationTemplateCatalog.search on each recomposition. Private helpers draw the circular
 * badge and map category values and template icon keys to Material icons.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Api
import androidx.compose.material.icons.rounded.Article
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.AutoStories
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.BugReport
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.ChatBubbleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.CompareArrows
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.DriveFileRenameOutline
import androidx.compose.material.icons.rounded.Email
import androidx.compose.material.icons.rounded.EventNote
import androidx.compose.material.icons.rounded.Extension
import androidx.compose.material.icons.rounded.FlightTakeoff
import androidx.compose.material.icons.rounded.FormatQuote
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Lightbulb
import androidx.compose.material.icons.rounded.Mood
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.Quiz
import androidx.compose.material.icons.rounded.RestaurantMenu
import androidx.compose.material.icons.rounded.School
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.Slideshow
import androidx.compose.material.icons.rounded.Spellcheck
import androidx.compose.material.icons.rounded.SportsEsports
import androidx.compose.material.icons.rounded.TextFields
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.theme.AgentTokens
import java.util.Locale

/**
 * Builds the empty state from top to bottom: a gradient badge, the title and subtitle, the
 * suggestions two per row, and a button that asks the caller to open the picker. Suggestions are
 * shown in the order given and are not filtered or capped here. With an empty list only the header
 * and the button appear. Tapping a chip hands that exact template to onUseTemplate.
 */
@Composable
fun EmptyChatTemplateHero(
    suggestions: List<ConversationTemplate>,
    onUseTemplate: (ConversationTemplate) -> Unit,
    onOpenPicker: () -> Unit,
) {
    val context = LocalContext.current
    // Takes the first entry of the configuration's locale list and falls back to the JVM default
    // when that lookup yields null. The resolved locale is passed to every chip so all of them
    // localize the same way.
    @Suppress("DEPRECATION")
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 20.dp, bottom = 8.dp)
            .testTag("empty-chat-templates"),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        // A 72dp circle filled with a linear gradient between the two accent tokens; the shape
        // argument clips the gradient to the circle.
        Box(
            modifier = Modifier
                .size(72.dp)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(AgentTokens.accentStart, AgentTokens.accentEnd),
                    ),
                    shape = CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // A null contentDescription marks the icon as decorative, so accessibility services
            // skip it and read the texts below instead.
            Icon(
                imageVector = Icons.Rounded.AutoAwesome,
                contentDescription = null,
                modifier = Modifier.size(30.dp),
                tint = Color.White,
            )
        }
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(stringResource(R.string.chat_empty_title), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(
                stringResource(R.string.chat_empty_subtitle),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // chunked(2) splits the suggestions into pairs, so five suggestions become rows of 2, 2
        // and 1. Each chip gets weight 1f, so two chips in a row share its width equally after the
        // 10dp gap.
        suggestions.chunked(2).forEach { row ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                row.forEach { template ->
                    TemplateSuggestionChip(
                        template = template,
                        locale = locale,
                        modifier = Modifier
                            .weight(1f)
                            .testTag("template-chip-${template.id}"),
                        onClick = { onUseTemplate(template) },
                    )
                }
                // A lone chip on an odd last row would otherwise take the full width. The equally
                // weighted spacer holds the other half, so with five suggestions the fifth chip
                // keeps the same width as the chips above it.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
        // Only signals the caller through onOpenPicker. The hero never shows the dialog itself, so
        // the caller must hold the visibility state.
        TextButton(
            onClick = onOpenPicker,
            modifier = Modifier.testTag("template-picker-open"),
        ) {
            Icon(Icons.Rounded.AutoAwesome, contentDescription = null, modifier = Modifier.size(16.dp))
            Spacer(Modifier.width(6.dp))
            Text(
                stringResource(R.string.chat_templates_subtitle),
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Shows a modal with a search field, a scrollable row of category chips and the matching
 * templates. Tapping a row calls onSelect. Cancel and a dismiss request both call onDismiss.
 * Selecting a row does not close the dialog, so the caller has to remove it from composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConversationTemplatePickerDialog(
    onDismiss: () -> Unit,
    onSelect: (ConversationTemplate) -> Unit,
) {
    val context = LocalContext.current
    @Suppress("DEPRECATION")
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    // rememberSaveable keeps the category and query across configuration changes and state
    // restoration. A fresh entry into composition starts again on PRODUCTIVITY with an empty
    // query.
    var selectedCategory by rememberSaveable { mutableStateOf(ConversationTemplateCategory.PRODUCTIVITY) }
    var searchText by rememberSaveable { mutableStateOf("") }
    // Not wrapped in remember, so every recomposition repeats the search. Each keystroke changes
    // searchText and triggers one. How the query is matched is left entirely to the catalog.
    val templates = ConversationTemplateCatalog.search(selectedCategory, searchText, locale)

    Dialog(onDismissRequest = onDismiss) {
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .testTag("template-picker"),
            shape = RoundedCornerShape(AgentTokens.radiusCard),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Writing each edit straight into searchText recomposes the dialog and refreshes
                // the results as the user types.
                OutlinedTextField(
                    value = searchText,
                    onValueChange = { searchText = it },
                    modifier = Modifier
                        .fillMaxWidth()
                        .testTag("template-search"),
                    leadingIcon = {
                        Icon(Icons.Rounded.Search, contentDescription = null)
                    },
                    placeholder = {
                        Text(context.getString(R.string.chat_templates_search_hint))
                    },
                    singleLine = true,
                )
                // Horizontal scrolling lets the chips run past the dialog's width. The scroll
                // position is remembered but not saved, so it resets after recreation while the
                // category stays.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Iterates every category in declaration order. Since selectedCategory holds
                    // one value, exactly one chip shows as selected. Switching category keeps the
                    // current search text.
                    ConversationTemplateCategory.values().forEach { category ->
                        FilterChip(
                            selected = category == selectedCategory,
                            onClick = { selectedCategory = category },
                            label = { Text(category.localizedName(context)) },
                            leadingIcon = {
                                Icon(category.icon(), contentDescription = null, modifier = Modifier.size(16.dp))
                            },
                            colors = FilterChipDefaults.filterChipColors(
                                selectedContainerColor = AgentTokens.accentStart.copy(alpha = 0.16f),
                                selectedLabelColor = AgentTokens.accentStart,
                                selectedLeadingIconColor = AgentTokens.accentStart,
                            ),
                        )
                    }
                }
                // When the search finds nothing, a message replaces the list, so the dialog keeps
                // its field and chips instead of showing a blank area.
                if (templates.isEmpty()) {
                    Text(
                        stringResource(R.string.chat_templates_search_no_results),
                        modifier = Modifier.padding(vertical = 20.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                } else {
                    // LazyColumn composes only the rows in view, so a long catalog is not laid out
                    // in full.
                    LazyColumn(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        // Keying by id ties each row's state to its template when the filter
                        // reorders or drops entries. Lazy lists reject duplicate keys, so ids must
                        // be unique within one result list.
                        items(templates, key = { it.id }) { template ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clickable { onSelect(template) }
                                    .testTag("template-row-${template.id}"),
                                shape = RoundedCornerShape(18.dp),
                                color = AgentTokens.accentStart.copy(alpha = 0.07f),
                            ) {
                                Row(
                                    modifier = Modifier.padding(12.dp),
                                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                                ) {
                                    // This badge is 36dp; the suggestion chip uses 34dp. The 18dp
                                    // icon inside stays the same size in both.
                                    TemplateBadge(template, Modifier.size(36.dp))
                                    Column(
                                        modifier = Modifier.weight(1f),
                                        verticalArrangement = Arrangement.spacedBy(3.dp),
                                    ) {
                                        Text(template.localizedName(locale), fontWeight = FontWeight.SemiBold)
                                        Text(
                                            template.localizedDescription(locale),
                                            style = MaterialTheme.typography.bodySmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                        // Previews the localized template body itself, cut to two
                                        // lines so long templates do not stretch the row.
                                        Text(
                                            template.template(locale),
                                            style = MaterialTheme.typography.labelSmall,
                                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                                            maxLines = 2,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
                // align(Alignment.End) pushes Cancel to the trailing edge of the column while
                // everything else stays start-aligned.
                TextButton(
                    onClick = onDismiss,
                    modifier = Modifier.align(Alignment.End),
                ) {
                    Text(stringResource(R.string.cancel))
                }
            }
        }
    }
}

/**
 * The caller's modifier comes first and clickable is added after it, so the hero's weight and test
 * tag apply to the whole tappable surface. The name is limited to one line, which keeps chips in a
 * row at the same height.
 */
@Composable
private fun TemplateSuggestionChip(
    template: ConversationTemplate,
    locale: Locale,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    Surface(
        modifier = modifier.clickable(onClick = onClick),
        shape = RoundedCornerShape(AgentTokens.radiusCard),
        color = AgentTokens.accentStart.copy(alpha = 0.06f),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The badge's size comes from the modifier passed here; TemplateBadge sets no size of
            // its own.
            TemplateBadge(template, Modifier.size(34.dp))
            Text(
                template.localizedName(locale),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws a translucent accent circle with the template's icon centered in it. The background is
 * added after the caller's modifier, so the size the caller sets also bounds the circle.
 */
@Composable
private fun TemplateBadge(
    template: ConversationTemplate,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .background(AgentTokens.accentStart.copy(alpha = 0.14f), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Resolves the icon from the template's string key. Keys with no mapping still get a
        // fallback icon, never an empty slot.
        Icon(
            imageVector = template.icon.asMaterialIcon(),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AgentTokens.accentStart,
        )
    }
}

/**
 * Has no else branch, so adding a category to the enum stops compilation until it is given an icon
 * here. Several icons overlap with the template icons; for example, RESEARCH and the
 * magnifyingglass key both show Search.
 */
private fun ConversationTemplateCategory.icon(): ImageVector = when (this) {
    ConversationTemplateCategory.PRODUCTIVITY -> Icons.Rounded.Checklist
    ConversationTemplateCategory.CREATIVE -> Icons.Rounded.AutoAwesome
    ConversationTemplateCategory.RESEARCH -> Icons.Rounded.Search
    ConversationTemplateCategory.CODE -> Icons.Rounded.Code
    ConversationTemplateCategory.COMMUNICATION -> Icons.Rounded.ChatBubbleOutline
    ConversationTemplateCategory.FUN -> Icons.Rounded.Mood
}

/**
 * Maps template icon keys to Material icons by exact, case-sensitive string match. For example,
 * ladybug gives BugReport and chart.bar gives BarChart, while any key not listed, including one
 * spelled with different case, falls to the Extension icon. Some keys share an icon with other
 * parts of this UI, such as list.bullet and the PRODUCTIVITY category both using Checklist.
 */
private fun String.asMaterialIcon(): ImageVector = when (this) {
    "envelope" -> Icons.Rounded.Email
    "textformat.abc" -> Icons.Rounded.TextFields
    "face.smiling" -> Icons.Rounded.Mood
    "magnifyingglass" -> Icons.Rounded.Search
    "bell.fill" -> Icons.Rounded.NotificationsActive
    "airplane" -> Icons.Rounded.FlightTakeoff
    "pencil.and.outline" -> Icons.Rounded.Spellcheck
    "doc.text.magnifyingglass" -> Icons.Rounded.Article
    "list.bullet" -> Icons.Rounded.Checklist
    "calendar" -> Icons.Rounded.CalendarMonth
    "ladybug" -> Icons.Rounded.BugReport
    "checkmark.shield" -> Icons.Rounded.CheckCircle
    "eye" -> Icons.Rounded.Visibility
    "book" -> Icons.Rounded.AutoStories
    "character.textbox" -> Icons.Rounded.DriveFileRenameOutline
    "globe" -> Icons.Rounded.Language
    "arrow.left.arrow.right" -> Icons.Rounded.CompareArrows
    "graduationcap" -> Icons.Rounded.School
    "lightbulb" -> Icons.Rounded.Lightbulb
    "bubble.left" -> Icons.Rounded.ChatBubbleOutline
    "text.quote" -> Icons.Rounded.FormatQuote
    "doc.text" -> Icons.Rounded.Description
    "fork.knife" -> Icons.Rounded.RestaurantMenu
    "rectangle.on.rectangle.angled" -> Icons.Rounded.Slideshow
    "chart.bar" -> Icons.Rounded.BarChart
    "chevron.left.forwardslash.chevron.right" -> Icons.Rounded.Code
    "note.text" -> Icons.Rounded.EventNote
    "gamecontroller" -> Icons.Rounded.SportsEsports
    "network" -> Icons.Rounded.Api
    "questionmark.circle" -> Icons.Rounded.Quiz
    else -> Icons.Rounded.Extension
}
