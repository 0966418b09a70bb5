/*
 * Renders a scrollable screen that summarizes proactive tools and shows one card per tool.
 * ProactiveToolsView counts the running tools, then hands each ProactiveToolInfo to
 * ProactiveToolCard. It binds the tool's name into the parent's toggle, start and stop callbacks,
 * so each card only fires name-free lambdas. No state is kept here: the screen only reads the list
 * and reports user actions, so a toggle or button press shows its effect only after the caller
 * passes in an updated list. StatBadge draws the tinted rounded label for a tool's interval.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MonitorHeart
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.theme.AgentTokens

@Composable
fun ProactiveToolsView(
    tools: List<ProactiveToolInfo>,
    onToggle: (String, Boolean) -> Unit = { _, _ -> },
    onStart: (String) -> Unit = {},
    onStop: (String) -> Unit = {},
    modifier: Modifier = Modifier,
) {
    // Counted from isRunning, not from status, and computed once per composition; e.g. three tools
    // with isRunning true, false, true give 2, which drives both the dot choice and the label
    // color below.
    val runningCount = tools.count { it.isRunning }

    // The caller's modifier comes first, and verticalScroll is applied before padding, so the
    // padding scrolls along with the content instead of staying fixed at the edges.
    Column(
        modifier = modifier
            .verticalScroll(rememberScrollState())
            .padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = stringResource(R.string.proactive_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = stringResource(R.string.proactive_desc),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )

        // Summary row
        if (tools.isNotEmpty()) {
            // Shown only for a non-empty list, so the empty-state block below never appears
            // together with a "0/5" summary.
            Row(
                modifier = Modifier.padding(horizontal = 0.dp, vertical = Spacing.xs),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
            ) {
                // Any running tool gives the pulsing dot; otherwise a static 8dp dot at 40% of
                // onSurfaceVariant is drawn, the same dot a Stopped card uses.
                if (runningCount > 0) {
                    PulsingDot(Color(0xFF22C55E))
                } else {
                    Box(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)))
                }
                // The label joins the localized prefix, the counted value and a literal 5; e.g.
                // two running tools give "<prefix>: 2/5", whatever the list size.
                Text(
                    text = stringResource(R.string.proactive_running) + ": $runningCount/5",
                    color = if (runningCount > 0) Color(0xFF22C55E) else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.labelLarge,
                )
            }
        }

        // Adds to the md gap that spacedBy already puts between children.
        Spacer(Modifier.height(Spacing.xs))

        // When the list is empty the loop below draws nothing, so this message is the only content
        // after the header.
        if (tools.isEmpty()) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 0.dp, vertical = Spacing.xxl),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                CategoryIcon(icon = Icons.Rounded.MonitorHeart, color = com.garlalin.agent.android.ui.theme.AgentTokens.accentStart, size = 48.dp)
                Text(stringResource(R.string.proactive_empty), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
            }
        }

        for (tool in tools) {
            // Each card's lambdas capture that tool's name, so the parent learns which tool was
            // acted on only by name; two tools sharing a name would report identically.
            ProactiveToolCard(
                tool = tool,
                onToggle = { onToggle(tool.name, it) },
                onStart = { onStart(tool.name) },
                onStop = { onStop(tool.name) },
            )
        }
    }
}

/**
 * Lays out one tool as a card, with a header (status dot, name and switch), the description,
 * counters, optional last-check and error lines, and a single start or stop button.
 */
@Composable
private fun ProactiveToolCard(
    tool: ProactiveToolInfo,
    onToggle: (Boolean) -> Unit,
    onStart: () -> Unit,
    onStop: () -> Unit,
) {
    Column(
        modifier = Modifier.fillMaxWidth().cardStyle().padding(Spacing.lg),
        verticalArrangement = Arrangement.spacedBy(Spacing.sm),
        horizontalAlignment = Alignment.Start,
    ) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(Spacing.sm)) {
                // The dot follows status, while the switch and the action button follow isRunning,
                // so the two can disagree if the caller sets them inconsistently.
                when (tool.status) {
                    ProactiveToolStatus.Running -> PulsingDot(Color(0xFF22C55E))
                    ProactiveToolStatus.Errored -> Box(Modifier.size(8.dp).clip(CircleShape).background(Color(0xFFEF4444)))
                    ProactiveToolStatus.Stopped -> Box(Modifier.size(8.dp).clip(CircleShape).background(MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.4f)))
                }
                Text(tool.name, color = Color.White, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            }
            // The switch holds no state of its own: onToggle receives the requested value, and the
            // switch moves only when the caller supplies a tool with a new isRunning.
            Switch(checked = tool.isRunning, onCheckedChange = onToggle)
        }

        // Description
        Text(tool.description, color = MaterialTheme.colorScheme.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 2, style = MaterialTheme.typography.bodySmall)

        // Stats badges
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.CenterVertically) {
            // The interval is shown with an "s" suffix, e.g. 30 becomes "30s".
            StatBadge("${tool.intervalSeconds}s", com.garlalin.agent.android.ui.theme.AgentTokens.accentStart)
            Text("${tool.runCount} ${stringResource(R.string.proactive_runs)}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelSmall)
            // Alert and error counts appear only when above zero, while the run count is always
            // shown, even as 0.
            if (tool.alertCount > 0) Text("${tool.alertCount} ${stringResource(R.string.proactive_alerts)}", color = Color(0xFFF97316), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
            if (tool.errorCount > 0) Text("${tool.errorCount} ${stringResource(R.string.proactive_errors)}", color = Color(0xFFEF4444), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.labelSmall)
        }

        // Last check
        tool.lastCheckAgo?.let {
            // A null lastCheckAgo hides this line; otherwise the value is printed as given after
            // the localized prefix.
            Text(stringResource(R.string.proactive_last_check) + ": $it", color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f), style = MaterialTheme.typography.labelSmall)
        }

        // Error
        tool.lastError?.let {
            // Only the first line of a long error is visible; the rest is cut off with an
            // ellipsis.
            Text(it, color = Color(0xFFEF4444), overflow = TextOverflow.Ellipsis, maxLines = 1, style = MaterialTheme.typography.labelSmall)
        }

        // Actions
        Row(horizontalArrangement = Arrangement.spacedBy(Spacing.sm), verticalAlignment = Alignment.Top) {
            // Exactly one button is shown: stop while running, start otherwise, each wired to the
            // name-bound callback from the parent.
            if (tool.isRunning) {
                OutlinedButton(onClick = onStop) { Text("⏹") }
            } else {
                FilledTonalButton(onClick = onStart) { Text("▶") }
            }
        }
    }
}

@Composable
private fun StatBadge(label: String, color: Color) {
    // Background is applied before padding, so the 12% tint of the text color fills the padded
    // area around the label.
    Text(
        text = label,
        modifier = Modifier
            .background(color.copy(alpha = 0.12f), RoundedCornerShape(Radius.sm))
            .padding(horizontal = Spacing.sm, vertical = 2.dp),
        color = color,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.labelSmall,
    )
}
