/*
 * Renders the daily briefing settings as a stateless Compose block. The constructor takes the
 * current enabled flag, hour and minute plus callbacks, and each user change goes out through a
 * callback rather than altering the fields. The caller owns the state and must supply updated
 * values for the switch, time label and sliders to move. The time controls are shown only while
 * the enabled flag is true.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.WbSunny
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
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
import com.garlalin.agent.android.ui.Spacing

/**
 * Content block for the daily briefing settings: an enable switch and, when
 * enabled, the chosen time with hour and minute sliders.
 */
internal class BriefingSettingsContent(
    private val isEnabled: Boolean,
    private val onSetEnabled: (Boolean) -> Unit,
    private val hour: Int,
    private val minute: Int,
    private val onSetHour: (Int) -> Unit,
    private val onSetMinute: (Int) -> Unit,
) {
    /**
     * Emits its rows and column as siblings with no wrapping container, so the caller's layout
     * decides how they stack.
     */
    @Composable
    fun Content() {
        // Enable toggle row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = Spacing.lg, vertical = Spacing.md),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
            ) {
                CategoryIcon(Icons.Rounded.WbSunny, Color(0xFFF97316), 28.dp)
                Text(stringResource(R.string.briefing_enable))
            }
            // The switch hands its new checked value straight to onSetEnabled, with no local state
            // in between.
            Switch(checked = isEnabled, onCheckedChange = onSetEnabled)
        }

        // When disabled, the divider, time label and sliders leave composition entirely, while
        // hour and minute stay with the caller.
        if (isEnabled) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

            // Briefing time row
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(stringResource(R.string.briefing_time))
                // Each %02d pads its value to two digits, so hour 7 and minute 5 display as 07:05.
                Text(
                    text = "%02d:%02d".format(hour, minute),
                    color = Color(0xFFF97316),
                    fontWeight = FontWeight.SemiBold,
                )
            }

            Column(
                modifier = Modifier.padding(horizontal = Spacing.lg),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text("Hour: $hour", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // A 0 to 23 range with 22 intermediate steps gives 24 stops, one per whole hour,
                // and toInt truncates the float toward zero.
                Slider(
                    value = hour.toFloat(),
                    onValueChange = { onSetHour(it.toInt()) },
                    valueRange = 0f..23f,
                    steps = 22,
                )
                // Ten intermediate steps over 0 to 55 give 12 stops spaced 55 / 11 = 5 apart, so
                // 55 is the latest selectable minute.
                Text("Minute: $minute", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                // Five-minute steps from 0 to 55
                Slider(
                    value = minute.toFloat(),
                    onValueChange = { onSetMinute(it.toInt()) },
                    valueRange = 0f..55f,
                    steps = 10,
                )
            }
        }
    }
}
