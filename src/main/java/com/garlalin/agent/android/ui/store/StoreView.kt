package com.garlalin.agent.android.ui.store

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.MarketplaceInstallRequest
import com.garlalin.agent.android.ui.MarketplaceSkillPublishRequest
import com.garlalin.agent.android.ui.MarketplaceToolPublishRequest
import com.garlalin.agent.android.ui.MarketplaceUiItem
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.StoreSurfaceState

/**
 * Marketplace store over StoreSurfaceState: search, type and category filters, featured row, the
 * item list, the detail sheet, install (MCP servers with URL and credentials), uninstall and publish.
 */
@Composable
fun StoreView(
    state: StoreSurfaceState,
    onSearch: (query: String, type: String) -> Unit,
    onInstall: (MarketplaceInstallRequest) -> Unit,
    onUninstall: (MarketplaceUiItem) -> Unit,
    onPublishSkill: (MarketplaceSkillPublishRequest) -> Unit,
    onPublishTool: (MarketplaceToolPublishRequest) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var query by remember { mutableStateOf(state.query) }
    val selectedCategory = remember { mutableStateOf<String?>(null) }
    var selectedItem by remember { mutableStateOf<MarketplaceUiItem?>(null) }
    var mcpInstallItem by remember { mutableStateOf<MarketplaceUiItem?>(null) }
    val publishSkillSheetVisible = remember { mutableStateOf(false) }
    val publishToolSheetVisible = remember { mutableStateOf(false) }
    val install: (MarketplaceUiItem) -> Unit = { item ->
        if (item.itemType == "mcp") mcpInstallItem = item else onInstall(MarketplaceInstallRequest(item))
    }
    val shown = state.items.filter { selectedCategory.value == null || it.category == selectedCategory.value }

    Column(modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = null) }
            Text(stringResource(R.string.store_title), style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            PublishMenuActions(publishSkillSheetVisible, publishToolSheetVisible)(this)
        }
        if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth())
        LazyColumn(contentPadding = PaddingValues(bottom = Spacing.lg), verticalArrangement = Arrangement.spacedBy(Spacing.sm)) {
            item {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg).testTag("store-search"),
                    placeholder = { Text(stringResource(R.string.store_search_placeholder)) },
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = {
                        if (query.isNotEmpty()) IconButton(onClick = { query = ""; onSearch("", state.selectedType) }) { Icon(Icons.Outlined.Close, contentDescription = null) }
                    },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { onSearch(query, state.selectedType) }),
                    shape = RoundedCornerShape(12.dp),
                )
            }
            item {
                Row(Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = Spacing.lg), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    TypeFilterChips(state.selectedType) { onSearch(query, it) }
                }
            }
            val categories = state.items.map { it.category }.distinct().sorted()
            if (categories.size > 1) item { StoreCategoryRow(selectedCategory, categories)(this) }
            state.statusMessage?.let { item { Text(it, Modifier.padding(horizontal = Spacing.lg), color = MaterialTheme.colorScheme.primary) } }
            state.errorMessage?.let { item { Text(it, Modifier.padding(horizontal = Spacing.lg), color = MaterialTheme.colorScheme.error) } }
            val featured = shown.filter { it.featured }
            if (featured.isNotEmpty()) item {
                Text(stringResource(R.string.store_featured), Modifier.padding(horizontal = Spacing.lg), fontWeight = FontWeight.SemiBold)
                LazyRow(horizontalArrangement = Arrangement.spacedBy(Spacing.md), contentPadding = PaddingValues(horizontal = Spacing.lg)) {
                    items(featured, key = { "${it.itemType}:${it.id}" }) { FeaturedCard(it, { selectedItem = it }, { install(it) }) }
                }
            }
            if (shown.isEmpty() && !state.isLoading) item { Text(stringResource(R.string.store_no_results), Modifier.padding(Spacing.lg)) }
            items(shown, key = { "${it.itemType}:${it.id}" }) { item ->
                Row(
                    Modifier.fillMaxWidth().clickable { selectedItem = item }.padding(horizontal = Spacing.lg, vertical = Spacing.xs).testTag("store-item-${item.id}"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(item.name, fontWeight = FontWeight.SemiBold)
                        Text(item.description, style = MaterialTheme.typography.bodySmall, maxLines = 2)
                        Text(
                            listOf(item.itemType.uppercase(), "★ %.1f".format(item.rating), "${item.downloads}", item.author, item.status.orEmpty()).filter { it.isNotBlank() }.joinToString(" · "),
                            style = MaterialTheme.typography.labelSmall, color = categoryColor(item.category),
                        )
                    }
                    InstallButton(item, state.installingItemId, { install(item) }, { onUninstall(item) })
                }
            }
        }
    }

    selectedItem?.let { item ->
        StoreDetailSheet(
            detail = StoreDetailUi(
                id = item.id, name = item.name, description = item.description, author = item.author, type = item.itemType,
                version = "1.0", toolCount = 0, rating = item.rating.toFloat(), downloads = item.downloads, isInstalled = item.isInstalled,
                features = emptyList(), requiredCredentials = item.requiredCredentials.map { it.label }, category = item.category,
            ),
            onInstall = { selectedItem = null; install(item) },
            onUninstall = { selectedItem = null; onUninstall(item) },
            onDismiss = { selectedItem = null },
        )
    }
    mcpInstallItem?.let { item ->
        var url by remember(item.id) { mutableStateOf(item.defaultUrl) }
        val credentials = remember(item.id) { mutableStateMapOf<String, String>() }
        AlertDialog(
            onDismissRequest = { mcpInstallItem = null },
            title = { Text(item.name) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedTextField(url, { url = it }, label = { Text(stringResource(R.string.store_server_url)) }, singleLine = true, modifier = Modifier.testTag("store-mcp-url"))
                    if (item.requiredCredentials.isNotEmpty()) Text(stringResource(R.string.store_required_credentials), style = MaterialTheme.typography.labelLarge)
                    item.requiredCredentials.forEach { field ->
                        OutlinedTextField(credentials[field.key].orEmpty(), { credentials[field.key] = it }, label = { Text(field.label) }, singleLine = true)
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = { mcpInstallItem = null; onInstall(MarketplaceInstallRequest(item, url, credentials.toMap())) }) { Text(stringResource(R.string.store_install_connect)) }
            },
            dismissButton = { TextButton(onClick = { mcpInstallItem = null }) { Text(stringResource(R.string.cancel)) } },
        )
    }
    if (publishSkillSheetVisible.value) PublishDialog(R.string.store_share_skill, R.string.store_share_skill_hint, listOf("instructions"), publishSkillSheetVisible) { name, description, extra ->
        onPublishSkill(MarketplaceSkillPublishRequest(name = name, description = description, instructions = extra.getValue("instructions")))
    }
    if (publishToolSheetVisible.value) PublishDialog(R.string.store_share_tool, R.string.store_share_tool_hint, listOf("script"), publishToolSheetVisible) { name, description, extra ->
        onPublishTool(MarketplaceToolPublishRequest(name = name, description = description, script = extra.getValue("script")))
    }
}

@Composable
private fun PublishDialog(title: Int, hint: Int, extraFields: List<String>, visible: MutableState<Boolean>, onPublish: (String, String, Map<String, String>) -> Unit) {
    var name by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    val extra = remember { mutableStateMapOf<String, String>() }
    AlertDialog(
        onDismissRequest = { visible.value = false },
        title = { Text(stringResource(title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(hint), style = MaterialTheme.typography.bodySmall)
                OutlinedTextField(name, { name = it }, label = { Text(stringResource(R.string.skills_fld_name)) }, singleLine = true)
                OutlinedTextField(description, { description = it }, label = { Text(stringResource(R.string.store_description)) })
                extraFields.forEach { key -> OutlinedTextField(extra[key].orEmpty(), { extra[key] = it }, label = { Text(key) }, minLines = 3) }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { visible.value = false; onPublish(name.trim(), description.trim(), extraFields.associateWith { extra[it].orEmpty() }) },
                enabled = name.isNotBlank() && extraFields.all { !extra[it].isNullOrBlank() },
            ) { Text(stringResource(R.string.store_publish)) }
        },
        dismissButton = { TextButton(onClick = { visible.value = false }) { Text(stringResource(R.string.cancel)) } },
    )
}

@Composable
private fun TypeFilterChips(selectedType: String, onSelect: (String) -> Unit) {
    listOf("all" to R.string.store_all, "skill" to R.string.store_skills, "tool" to R.string.store_tools, "mcp" to R.string.store_servers).forEach { (type, label) ->
        FilterChip(selected = selectedType == type, onClick = { onSelect(type) }, label = { Text(stringResource(label)) }, modifier = Modifier.testTag("store-type-$type"))
    }
}

@Composable
private fun InstallButton(item: MarketplaceUiItem, installingItemId: String?, onInstall: () -> Unit, onUninstall: () -> Unit) {
    when {
        installingItemId == item.id -> CircularProgressIndicator(Modifier.size(20.dp))
        item.isInstalled -> OutlinedButton(onClick = onUninstall, modifier = Modifier.testTag("store-uninstall-${item.id}")) { Text(stringResource(R.string.store_uninstall)) }
        else -> Button(onClick = onInstall, modifier = Modifier.testTag("store-install-${item.id}")) { Text(stringResource(R.string.store_install)) }
    }
}

@Composable
private fun FeaturedCard(item: MarketplaceUiItem, onClick: () -> Unit, onInstall: () -> Unit) {
    Surface(onClick = onClick, shape = RoundedCornerShape(16.dp), color = categoryColor(item.category).copy(alpha = 0.12f), modifier = Modifier.width(220.dp)) {
        Column(Modifier.padding(Spacing.md), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.name, fontWeight = FontWeight.Bold, maxLines = 1)
            Text(item.description, style = MaterialTheme.typography.bodySmall, maxLines = 2)
            if (!item.isInstalled) TextButton(onClick = onInstall) { Text(stringResource(R.string.store_install)) }
        }
    }
}

/** Chip and label colour of a store category; unknown categories share the neutral indigo. */
internal fun categoryColor(category: String): Color = when (category.lowercase()) {
    "productivity" -> Color(0xFF3B82F6)
    "development", "developer", "coding" -> Color(0xFF06B6D4)
    "communication" -> Color(0xFF22C55E)
    "research", "search" -> Color(0xFFF59E0B)
    "creative", "media" -> Color(0xFFEC4899)
    "finance" -> Color(0xFF10B981)
    else -> Color(0xFF6366F1)
}
