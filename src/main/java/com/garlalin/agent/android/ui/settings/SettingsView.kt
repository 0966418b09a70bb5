/*
 * Builds the settings screen as one scrolling column of titled sections inside a black Scaffold.
 * It holds no settings data of its own: every value arrives as a parameter, and every change goes
 * back to the caller through a callback, mostly onNavigate with a SettingsDestination. Several
 * sections and rows appear only for certain combinations of proxy, foundation, login and
 * subscription flags. Destructive actions go through four local dialog flags: a row sets its flag,
 * the matching dialog runs the caller's callback on confirm, and then the flag is cleared. The
 * small row composables below set the shared look of navigation rows, destructive rows and
 * dialogs.
 */
package com.garlalin.agent.android.ui.settings

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForwardIos
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.DeleteForever
import androidx.compose.material.icons.rounded.Explore
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FolderOpen
import androidx.compose.material.icons.rounded.Language
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.MedicalServices
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Palette
import androidx.compose.material.icons.rounded.Psychology
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material.icons.rounded.Star
import androidx.compose.material.icons.rounded.Terminal
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.SectionHeader
import com.garlalin.agent.android.ui.SettingsGroup
import com.garlalin.agent.android.ui.Spacing

/**
 * Settings page with its sections and confirmation dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsView(
    // Provider status
    activeProviderName: String?,
    activeProviderModel: String?,
    activeProviderIsProxy: Boolean,
    activeProviderIsFoundation: Boolean,
    isLoggedIn: Boolean,
    isSubscribed: Boolean,
    // Toggles
    memoryEnabled: Boolean,
    onSetMemoryEnabled: (Boolean) -> Unit,
    showIntermediateSteps: Boolean,
    onToggleIntermediateSteps: () -> Unit,
    heartbeatEnabled: Boolean,
    onSetHeartbeatEnabled: (Boolean) -> Unit,
    heartbeatInterval: Int,
    autoRouteEnabled: Boolean,
    onSetAutoRouteEnabled: (Boolean) -> Unit,
    watchdogEnabled: Boolean,
    onSetWatchdogEnabled: (Boolean) -> Unit,
    wakeWordEnabled: Boolean,
    // Status
    memoryChunkCount: Int,
    pluginsLoaded: Int,
    pluginsTotal: Int,
    pluginToolsCount: Int,
    meshIsPaired: Boolean,
    meshIsConnected: Boolean,
    meshPeerName: String?,
    meshPeerOnline: Boolean,
    currentLanguage: String,
    version: String,
    build: String,
    proactiveRunningCount: Int,
    // Actions
    onNavigate: (SettingsDestination) -> Unit,
    onClearMemory: () -> Unit,
    onClearSubagentHistory: () -> Unit,
    onDeleteAllConversations: () -> Unit,
    onDeleteAccount: () -> Unit,
    onCheckUpdates: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The context is read here during composition because a CompositionLocal cannot be read inside
    // a click lambda. Only the privacy row uses it, to start an activity.
    val context = LocalContext.current
    // There is one flag per destructive dialog, and each is set only by its own row. They use
    // remember rather than rememberSaveable, so an open dialog survives recomposition but is gone
    // after the activity is recreated.
    var showClearMemoryAlert by remember { mutableStateOf(false) }
    var showClearSubagentAlert by remember { mutableStateOf(false) }
    var showDeleteConversationsAlert by remember { mutableStateOf(false) }
    var showDeleteAccountAlert by remember { mutableStateOf(false) }

    // The caller's modifier starts the Column's chain. innerPadding is applied before
    // verticalScroll, so the scrolling content begins below the top bar instead of under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.nav_settings)) },
                actions = {
                    TextButton(onClick = onDismiss) { Text(stringResource(R.string.dismiss)) }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = Color.Black
                )
            )
        },
        containerColor = Color.Black
    ) { innerPadding ->
        Column(
            modifier = modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
        ) {
            // ── Active Provider ──
            SectionHeader(stringResource(R.string.settings_active_provider), Icons.Rounded.Settings, Color(0xFF6366F1))
            // A null provider name or model is shown as an empty string through orEmpty. The proxy
            // flag alone picks the icon and tint: a yellow star for the proxy, otherwise an indigo
            // bolt.
            SettingsGroup {
                // Provider status row (Icon left + name + model)
                com.garlalin.agent.android.ui.SettingsRow(
                    title = activeProviderName.orEmpty(),
                    subtitle = activeProviderModel.orEmpty(),
                    icon = if (activeProviderIsProxy) Icons.Rounded.Star else Icons.Rounded.Bolt,
                    color = if (activeProviderIsProxy) Color.Yellow else Color(0xFF6366F1)
                )
                // The change-provider link is hidden in only one case: proxy active and not
                // foundation. For example, proxy=true with foundation=false hides it, proxy=true
                // with foundation=true shows it, and proxy=false always shows it. The divider sits
                // inside the same branch, so no divider is left hanging when the link is hidden.
                if (!activeProviderIsProxy || activeProviderIsFoundation) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    NavigationRow(title = stringResource(R.string.settings_change_provider)) {
                        onNavigate(SettingsDestination.PROVIDERS)
                    }
                }
            }

            // ── Spectrion PRO (only when proxy active) ──
            if (activeProviderIsProxy) {
                // This section exists only while the proxy is active. All of its rows lead to the
                // same SUBSCRIPTION destination and differ only in title.
                SectionHeader(stringResource(R.string.settings_spectrion_pro), Icons.Rounded.Star, Color(0xFFEAB308))
                SettingsGroup {
                    // Exactly one of the account or sign-in rows is shown, chosen by isLoggedIn.
                    // Because one of them is always present, the group is never empty.
                    if (isLoggedIn) {
                        NavigationRow(title = stringResource(R.string.settings_spectrion_pro_account)) {
                            onNavigate(SettingsDestination.SUBSCRIPTION)
                        }
                    } else {
                        NavigationRow(title = stringResource(R.string.settings_spectrion_pro_sign_in)) {
                            onNavigate(SettingsDestination.SUBSCRIPTION)
                        }
                    }
                    // The subscribe row is added after the account row whenever isSubscribed is
                    // false, whatever the login state. A logged-out, unsubscribed user therefore
                    // sees two rows leading to the same screen.
                    if (!isSubscribed) {
                        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                        NavigationRow(title = stringResource(R.string.settings_spectrion_pro_subscribe)) {
                            onNavigate(SettingsDestination.SUBSCRIPTION)
                        }
                    }
                }
            }

            // ── Persona ──
            SectionHeader(stringResource(R.string.settings_persona), Icons.Rounded.Palette, Color(0xFFA855F7))
            SettingsGroup {
                NavigationRow(title = stringResource(R.string.settings_persona)) {
                    onNavigate(SettingsDestination.PERSONALIZATION)
                }
                NavigationRow(title = "Patron Profili") {
                    onNavigate(SettingsDestination.USER_PROFILE)
                }
            }

            // ── Features ──
            SectionHeader(stringResource(R.string.settings_features), Icons.Rounded.Star, Color(0xFF22C55E))
            SettingsGroup {
                // This toggle gets a no-argument callback, so the caller decides the new value.
                // The toggles below instead compute the negation of their current value here and
                // pass it out.
                ToggleRow(
                    title = stringResource(R.string.settings_intermediate_steps),
                    value = showIntermediateSteps,
                    leadingIcon = Icons.Rounded.Terminal,
                    onToggle = onToggleIntermediateSteps
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The switch has no state of its own and only moves when the caller recomposes
                // with the new value. For example, with memoryEnabled=true a tap calls
                // onSetMemoryEnabled(false), and the row keeps showing true until the caller feeds
                // false back.
                ToggleRow(
                    title = stringResource(R.string.settings_memory),
                    value = memoryEnabled,
                    leadingIcon = Icons.Rounded.Psychology,
                    onToggle = { onSetMemoryEnabled(!memoryEnabled) }
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_evolution)) {
                    onNavigate(SettingsDestination.EVOLUTION)
                }
            }

            // ── Usage & Settings (only for non-proxy) ──
            if (!activeProviderIsProxy) {
                // Usage and Provider Settings are offered only without the proxy. Usage stays
                // reachable in every state, because Storage below also navigates to
                // SettingsDestination.USAGE.
                SectionHeader(stringResource(R.string.settings_usage), Icons.Rounded.Tune, Color(0xFFF97316))
                SettingsGroup {
                    NavigationRow(title = stringResource(R.string.settings_usage)) {
                        onNavigate(SettingsDestination.USAGE)
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    NavigationRow(title = stringResource(R.string.settings_provider_settings)) {
                        onNavigate(SettingsDestination.CAPABILITY_PROVIDERS)
                    }
                }
            }

            // ── Autonomous ──
            SectionHeader(stringResource(R.string.settings_autonomous), Icons.Rounded.Bolt, Color(0xFFEF4444))
            SettingsGroup {
                // The running count is appended to the localized label in parentheses. With
                // proactiveRunningCount=3 the row reads "<label> (3)", and with 0 it reads
                // "<label> (0)".
                NavigationRow(title = "${stringResource(R.string.autonomous_running_tasks)} ($proactiveRunningCount)") {
                    onNavigate(SettingsDestination.PROACTIVE_TOOLS)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.scheduled_tasks)) {
                    onNavigate(SettingsDestination.SCHEDULED_TASKS)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_heartbeat)) {
                    onNavigate(SettingsDestination.HEARTBEAT)
                }
                // Heartbeat, auto-route and watchdog each pass !current to their setter, following
                // the same rule as the memory toggle: the caller must feed back the new value for
                // the switch to change.
                ToggleRow(
                    title = stringResource(R.string.settings_heartbeat_on),
                    value = heartbeatEnabled,
                    subtitle = stringResource(R.string.settings_heartbeat_description),
                    leadingIcon = Icons.Rounded.Favorite,
                    onToggle = { onSetHeartbeatEnabled(!heartbeatEnabled) }
                )
                ToggleRow(
                    title = stringResource(R.string.settings_auto_route),
                    value = autoRouteEnabled,
                    subtitle = stringResource(R.string.settings_auto_route_description),
                    leadingIcon = Icons.Rounded.Share,
                    onToggle = { onSetAutoRouteEnabled(!autoRouteEnabled) }
                )
                ToggleRow(
                    title = stringResource(R.string.settings_watchdog),
                    value = watchdogEnabled,
                    subtitle = stringResource(R.string.settings_watchdog_description),
                    leadingIcon = Icons.Rounded.Explore,
                    onToggle = { onSetWatchdogEnabled(!watchdogEnabled) }
                )
            }

            // ── Semantic Memory ──
            SectionHeader(stringResource(R.string.settings_semantic_memory), Icons.Rounded.Psychology, Color(0xFFA855F7))
            SettingsGroup {
                // The chunk count is shown the same way as the running-task count, for example
                // "<label> (120)" when memoryChunkCount is 120.
                NavigationRow(title = "${stringResource(R.string.settings_memory_chunks)} ($memoryChunkCount)") {
                    onNavigate(SettingsDestination.MEMORY_DASHBOARD)
                }
            }

            // ── Plugins ──
            SectionHeader(stringResource(R.string.settings_plugins), null, MaterialTheme.colorScheme.onSurfaceVariant)
            SettingsGroup {
                // The plugin counts are shown as loaded over total with no checks, so 4 loaded of
                // 6 shows "4/6" and 0 of 0 shows "0/0".
                InfoRow(
                    title = stringResource(R.string.settings_plugins_loaded),
                    value = "$pluginsLoaded/$pluginsTotal"
                )
                // The tools-count row and its divider appear only for a strictly positive count.
                // Zero or a negative value hides both.
                if (pluginToolsCount > 0) {
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                    InfoRow(
                        title = stringResource(R.string.settings_plugin_tools),
                        value = "$pluginToolsCount"
                    )
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.extensions_manage_tools)) {
                    onNavigate(SettingsDestination.TOOLS_MANAGEMENT)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_capabilities)) { onNavigate(SettingsDestination.CAPABILITIES) }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.skills_title)) {
                    onNavigate(SettingsDestination.SKILLS)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                // The Box exists only to carry a test tag, so UI tests can find the extensions row
                // by "settings-extensions" instead of by its localized text.
                Box(Modifier.testTag("settings-extensions")) {
                    NavigationRow(title = stringResource(R.string.extensions_title)) { onNavigate(SettingsDestination.EXTENSIONS) }
                }
            }

            // ── Connections ──
            SectionHeader(stringResource(R.string.settings_connections), Icons.Rounded.Link, Color(0xFF3B82F6))
            SettingsGroup {
                NavigationRow(title = stringResource(R.string.settings_mcp_servers)) {
                    onNavigate(SettingsDestination.MCP)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.creds_title)) { onNavigate(SettingsDestination.CREDENTIALS) }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_mesh_title)) {
                    onNavigate(SettingsDestination.MESH)
                }
            }

            // ── Voice & Audio ──
            SectionHeader(stringResource(R.string.settings_voice), Icons.Rounded.Mic, Color(0xFFA855F7))
            SettingsGroup {
                NavigationRow(title = stringResource(R.string.settings_voice_mode)) {
                    onNavigate(SettingsDestination.WAKE_WORD)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                ToggleRow(
                    title = stringResource(R.string.settings_wake_word_language),
                    value = wakeWordEnabled,
                    leadingIcon = Icons.Rounded.Mic,
                    onToggle = { }
                )
            }

            // ── Storage ──
            SectionHeader(stringResource(R.string.settings_storage), Icons.Rounded.FolderOpen, Color(0xFFF97316))
            SettingsGroup {
                NavigationRow(title = stringResource(R.string.settings_document_library)) {
                    onNavigate(SettingsDestination.KNOWLEDGE_BASE)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_shared_folder)) {
                    onNavigate(SettingsDestination.FILES)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_usage)) {
                    onNavigate(SettingsDestination.USAGE)
                }
            }

            // ── Data Management ──
            SectionHeader(stringResource(R.string.settings_data), Icons.Rounded.DeleteForever, Color(0xFFEF4444))
            SettingsGroup {
                // Delete account is offered only to logged-in users. Its divider is inside the
                // same branch, so the clear-memory row becomes the first row without a stray
                // divider above it.
                if (isLoggedIn) {
                    DestructiveRow(title = stringResource(R.string.settings_delete_account)) {
                        showDeleteAccountAlert = true
                    }
                    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                }
                // Destructive rows only raise a dialog flag. The caller's delete or clear
                // callbacks run only from a dialog's confirm button, never directly from a tap
                // here.
                DestructiveRow(title = stringResource(R.string.settings_clear_memory)) {
                    showClearMemoryAlert = true
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                DestructiveRow(title = stringResource(R.string.settings_clear_subagent)) {
                    showClearSubagentAlert = true
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                DestructiveRow(title = stringResource(R.string.settings_delete_conversations)) {
                    showDeleteConversationsAlert = true
                }
            }

            // ── Language ──
            SectionHeader(stringResource(R.string.settings_language), Icons.Rounded.Language, Color(0xFF3B82F6))
            SettingsGroup {
                NavigationRow(title = stringResource(R.string.settings_language)) {
                    onNavigate(SettingsDestination.LANGUAGE)
                }
            }

            // ── Diagnostics ──
            SectionHeader(stringResource(R.string.settings_diagnostics), Icons.Rounded.MedicalServices, Color(0xFF14B8A6))
            SettingsGroup {
                NavigationRow(title = stringResource(R.string.self_diagnostics)) {
                    onNavigate(SettingsDestination.DIAGNOSTICS)
                }
            }

            // ── About ──
            SectionHeader(stringResource(R.string.settings_about), null, MaterialTheme.colorScheme.onSurfaceVariant)
            SettingsGroup {
                InfoRow(
                    title = stringResource(R.string.settings_version),
                    value = "$version ($build)"
                )
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_check_updates)) {
                    // Checking for updates goes to its own callback, not to onNavigate. The caller
                    // decides whether this opens a screen or only starts a check.
                    onCheckUpdates()
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_whats_new)) { onNavigate(SettingsDestination.WHATS_NEW) }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_privacy)) {
                    // The privacy row opens the policy in another app through an ACTION_VIEW
                    // intent on the context captured above. It does not use a SettingsDestination,
                    // so the caller's navigation is not involved.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/privacy-policy"))
                    context.startActivity(intent)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                NavigationRow(title = stringResource(R.string.settings_licenses)) {
                    onNavigate(SettingsDestination.LICENSES)
                }
            }

            // The trailing spacer keeps the last group clear of the bottom edge when the list is
            // scrolled to the end.
            Spacer(Modifier.height(Spacing.xxl))
        }
    }

    // ── Dialogs ──

    if (showClearMemoryAlert) {
        // The dialogs are composed after the Scaffold, and AlertDialog draws in its own window
        // above the page. On confirm, the caller's action runs first and only then is the flag
        // cleared, which closes the dialog. Dismissing clears the flag without calling anything.
        ConfirmationDialog(
            title = stringResource(R.string.settings_clear_memory),
            message = stringResource(R.string.settings_clear_memory_confirm),
            confirmText = stringResource(R.string.clear),
            onConfirm = {
                onClearMemory()
                showClearMemoryAlert = false
            },
            onDismiss = { showClearMemoryAlert = false }
        )
    }
    if (showClearSubagentAlert) {
        ConfirmationDialog(
            title = stringResource(R.string.settings_clear_subagent),
            message = stringResource(R.string.settings_clear_subagent_confirm),
            confirmText = stringResource(R.string.clear),
            onConfirm = {
                onClearSubagentHistory()
                showClearSubagentAlert = false
            },
            onDismiss = { showClearSubagentAlert = false }
        )
    }
    if (showDeleteConversationsAlert) {
        ConfirmationDialog(
            title = stringResource(R.string.settings_delete_conversations),
            message = stringResource(R.string.settings_delete_conversations_confirm),
            confirmText = stringResource(R.string.delete),
            onConfirm = {
                onDeleteAllConversations()
                showDeleteConversationsAlert = false
            },
            onDismiss = { showDeleteConversationsAlert = false }
        )
    }
    // Account deletion follows the same confirm-then-clear order. Its flag can only become true
    // while isLoggedIn was true, because its row exists only then.
    if (showDeleteAccountAlert) {
        ConfirmationDialog(
            title = stringResource(R.string.settings_delete_account),
            message = stringResource(R.string.settings_delete_account_confirm),
            confirmText = stringResource(R.string.delete),
            onConfirm = {
                onDeleteAccount()
                showDeleteAccountAlert = false
            },
            onDismiss = { showDeleteAccountAlert = false }
        )
    }
}

// ── Row composables ──

@Composable
internal fun NavigationRow(
    title: String,
    onClick: () -> Unit
) {
    // clickable comes before padding in the chain, so the whole padded row, not just the text,
    // takes taps and shows the ripple. SpaceBetween pushes the title to the start and the chevron
    // to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.primary
        )
        // The chevron is the only visual difference from DestructiveRow, apart from the text
        // colour.
        ChevronIcon()
    }
}

@Composable
internal fun DestructiveRow(
    title: String,
    onClick: () -> Unit
) {
    // This row has the same size and tap area as NavigationRow but no chevron, and it uses the
    // theme's error colour. With a single child, SpaceBetween simply leaves the text at the start.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.error
        )
    }
}

@Composable
internal fun ChevronIcon() {
    // A null contentDescription marks the chevron as decorative, so accessibility services read
    // only the row title. The auto-mirrored icon flips to point the other way in right-to-left
    // layouts.
    Icon(
        imageVector = Icons.AutoMirrored.Rounded.ArrowForwardIos,
        contentDescription = null,
        modifier = Modifier.Companion.size(14.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.5f)
    )
}

@Composable
private fun ConfirmationDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit
) {
    // onDismissRequest is the same lambda as Cancel, so tapping outside or pressing back also
    // clears the caller's flag without running the action. The confirm button does not close the
    // dialog itself; its caller must clear the flag inside onConfirm.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(confirmText)
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                // The cancel label always comes from one shared string resource, while the confirm
                // label is passed in by each caller.
                Text(stringResource(R.string.cancel))
            }
        },
        title = { Text(title) },
        text = { Text(message) }
    )
}
