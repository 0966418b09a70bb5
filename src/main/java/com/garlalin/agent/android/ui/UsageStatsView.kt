/*
 * Renders a card for a usage quota, with a header row showing the plan name and the used and max
 * counts, a progress bar whose color changes at 80% and 95%, a percent label, and an optional
 * warning line. The warning is read only after the usage snapshot, so it never shows without usage
 * data.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.runtime.UsageSnapshot
import com.garlalin.agent.android.runtime.WarningLevel
import com.garlalin.agent.android.ui.theme.AgentTokens

@Composable
fun UsageStatsCard(
    usage: UsageSnapshot?,
    warning: WarningLevel?,
    onDismissWarning: () -> Unit = {},
    onUpgrade: () -> Unit = {},
    modifier: Modifier = Modifier
) {
    // With no snapshot the card is not drawn at all, and a non-null warning is dropped along with
    // it.
    if (usage == null) return
    Card(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
        ),
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Only the first character is uppercased, so a plan of "pro" reads "Pro Plan". An
                // empty plan gives " Plan".
                Text(
                    text = "${usage.plan.replaceFirstChar { it.uppercase() }} Plan",
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.SemiBold,
                )
                Text(
                    text = "${usage.used} / ${usage.max} ${usage.period}",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Spacer(modifier = Modifier.height(8.dp))
            // The percent is treated as a fraction and clamped, so 1.2 becomes 1.0 and -0.1
            // becomes 0.0. The bar, its color and the label all read this clamped value.
            val progress = usage.percent.toFloat().coerceIn(0f, 1f)
            // The checks run from the highest threshold down. At 0.97 the first branch wins, at
            // 0.85 the second, and at 0.5 the accent token is used. The two fixed colors are the
            // same values the warning uses for "red" and "orange".
            val progressColor = when {
                progress >= 0.95f -> Color(0xFFE53E3E)
                progress >= 0.8f -> Color(0xFFED8936)
                else -> AgentTokens.accentStart
            }
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth(),
                color = progressColor,
                trackColor = MaterialTheme.colorScheme.outlineVariant,
            )
            Spacer(modifier = Modifier.height(4.dp))
            // toInt truncates rather than rounds, so 0.876 shows as "87% used".
            Text(
                text = "${(100 * progress).toInt()}% used",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            warning?.let { w ->
                Spacer(modifier = Modifier.height(8.dp))
                // The match is exact and case-sensitive, so "Red" or an unknown name falls back to
                // the theme's error color.
                val warnColor = when (w.color) {
                    "orange" -> Color(0xFFED8936)
                    "yellow" -> Color(0xFFD69E2E)
                    "red" -> Color(0xFFE53E3E)
                    else -> MaterialTheme.colorScheme.error
                }
                // The text comes from the warning itself, given the current plan name.
                Text(
                    text = w.messageForPlan(usage.plan),
                    style = MaterialTheme.typography.bodySmall,
                    color = warnColor,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
