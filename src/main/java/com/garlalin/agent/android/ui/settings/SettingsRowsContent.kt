/*
 * Builds the content of the settings card as a composable lambda. The caller invokes that lambda
 * later, inside its own composition. The rows come in a fixed order with dividers between them.
 * Navigation rows show a chevron and pass a SettingsDestination to onNavigate, and toggle rows
 * report Switch changes through their callbacks. All state is hoisted to the caller, so a switch
 * only moves once the caller recomposes with the new value. The heartbeat interval line appears
 * only while heartbeatEnabled is true.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CalendarMonth
import androidx.compose.material.icons.rounded.Campaign
import androidx.compose.material.icons.rounded.Code
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Route
import androidx.compose.material.icons.rounded.Sync
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.CategoryIcon
import com.garlalin.agent.android.ui.SettingsRow
import com.garlalin.agent.android.ui.Spacing

/**
 * Builds the content rows of the settings card.
 */
@Composable
fun buildSettingsRowsContent(
    onNavigate: (SettingsDestination) -> Unit,
    heartbeatEnabled: Boolean,
    onSetHeartbeatEnabled: (Boolean) -> Unit,
    heartbeatInterval: Int,
    autoRouteEnabled: Boolean,
    onSetAutoRouteEnabled: (Boolean) -> Unit,
    watchdogEnabled: Boolean,
    onSetWatchdogEnabled: (Boolean) -> Unit,
    proactiveRunningCount: Int
): @Composable () -> Unit {
    // The lambda captures every parameter but is not called here, so no rows are emitted until the
    // caller invokes it within a composable scope. Each recomposition of the caller with new
    // values builds a fresh lambda over those values.
    val rowsContent: @Composable () -> Unit = {
        SettingsRow(
            icon = Icons.Rounded.WbSunny,
            color = Color(0xFFF97316),
            title = stringResource(R.string.settings_briefing),
            trailing = { ChevronIcon() },
            onClick = { onNavigate(SettingsDestination.BRIEFING) },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = Icons.Rounded.Favorite,
            color = Color(0xFFEF4444),
            title = stringResource(R.string.settings_heartbeat),
            trailing = { Switch(checked = heartbeatEnabled, onCheckedChange = onSetHeartbeatEnabled) },
        )
        if (heartbeatEnabled) {
            // This read-only line has no click handler and sits between the heartbeat row and its
            // divider. Turning heartbeat off drops it from the layout entirely, leaving a single
            // divider before the auto-route row.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.sm),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                // Top alignment keeps the label and value aligned at their first line if either
                // one wraps.
                Text(stringResource(R.string.settings_interval), style = MaterialTheme.typography.bodyMedium)
                // The interval is formatted with a hard-coded seconds suffix rather than a string
                // resource, so 30 renders as "30s".
                Text("${heartbeatInterval}s", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Auto Routing toggle
        SettingsRow(
            icon = Icons.Rounded.Route,
            color = Color(0xFF6366F1),
            title = stringResource(R.string.settings_auto_route),
            trailing = { Switch(checked = autoRouteEnabled, onCheckedChange = onSetAutoRouteEnabled) },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Watchdog toggle
        SettingsRow(
            icon = Icons.Rounded.Campaign,
            color = Color(0xFFEAB308),
            title = stringResource(R.string.settings_watchdog),
            subtitle = stringResource(R.string.settings_watchdog_subtitle),
            trailing = { Switch(checked = watchdogEnabled, onCheckedChange = onSetWatchdogEnabled) },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = Icons.Rounded.CalendarMonth,
            color = Color(0xFFF97316),
            title = stringResource(R.string.settings_scheduled_tasks),
            trailing = { ChevronIcon() },
            onClick = { onNavigate(SettingsDestination.SCHEDULED_TASKS) },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        SettingsRow(
            icon = Icons.Rounded.Code,
            color = Color(0xFF6366F1),
            title = stringResource(R.string.settings_workflows),
            trailing = { ChevronIcon() },
            onClick = { onNavigate(SettingsDestination.WORKFLOWS) },
        )
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        // Proactive Tools navigation row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { onNavigate(SettingsDestination.PROACTIVE_TOOLS) }
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This row is assembled by hand rather than with SettingsRow so that a count badge can
            // sit between the title and the chevron. The icon is given an explicit size of 28.dp.
            CategoryIcon(Icons.Rounded.Sync, Color(0xFF06B6D4), 28.dp)
            // weight(1f) gives the title all leftover width, which pushes the badge and chevron
            // against the end edge.
            Text(
                text = stringResource(R.string.settings_proactive_tools),
                modifier = Modifier.weight(1f),
            )
            // The badge appears only for positive counts, so zero or a negative value shows
            // nothing. A count of 3 renders "3" inside a filled circle.
            if (proactiveRunningCount > 0) {
                // The background is applied before the padding, so the circle fill covers the 6 by
                // 2 dp padded area around the digits.
                Text(
                    text = proactiveRunningCount.toString(),
                    color = MaterialTheme.colorScheme.onPrimary,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .background(MaterialTheme.colorScheme.primary, CircleShape)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            // The chevron has no click handler of its own. The clickable modifier on the whole row
            // sits before the padding, so taps anywhere in the padded row navigate to
            // PROACTIVE_TOOLS.
            ChevronIcon()
        }
    }
    // Returning the lambda uncalled lets the caller place these rows wherever it composes them.
    return rowsContent
}
