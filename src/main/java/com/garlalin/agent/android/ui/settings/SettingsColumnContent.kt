/*
 * Renders the body of a settings list: two label-and-value rows for the version and build strings
 * passed in, then four tappable rows for checking updates, the what's-new screen, the privacy
 * policy and the terms. The class keeps its callbacks, context and text from construction, and
 * Content reads them on each composition. Update checks and in-app navigation go back to the
 * caller through onCheckUpdates and onNavigate. The two legal rows open a web page through an
 * ACTION_VIEW intent on the stored context.
 */
package com.garlalin.agent.android.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.Spacing

/**
 * Content emits its rows without wrapping them in a Column of its own, so the layout the caller
 * composes it inside decides how they are placed.
 */
class SettingsColumnContent(
    private val onCheckUpdates: () -> Unit,
    private val onNavigate: (SettingsDestination) -> Unit,
    private val columnScope: ColumnScope,
    private val context: Context,
    private val version: String,
    private val build: String
) {
    @Composable
    fun Content() {
            // SpaceBetween puts the label at the start and the value at the end, and Top alignment
            // keeps their first lines level if the value wraps.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(stringResource(R.string.settings_version))
                Text(
                    text = version,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // A divider sits between each pair of neighbouring rows but not after the last one, so
            // a new row needs a divider placed before it.
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = Spacing.lg, vertical = Spacing.md),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                Text(stringResource(R.string.settings_build))
                Text(
                    text = build,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            NavigationRow(
                title = stringResource(R.string.settings_check_updates),
                onClick = { onCheckUpdates() },
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // WHATS_NEW is handed to onNavigate instead of being handled here, so the screen
            // change happens in the caller.
            NavigationRow(
                title = stringResource(R.string.settings_whats_new),
                onClick = { onNavigate(SettingsDestination.WHATS_NEW) },
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            NavigationRow(
                title = stringResource(R.string.settings_privacy_policy),
                onClick = { openPrivacyPolicy(columnScope, context) },
            )
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            NavigationRow(
                title = stringResource(R.string.settings_terms),
                onClick = { openTerms(columnScope, context) },
            )
        }

    // A missing browser is ignored rather than crashing the settings screen.
    private fun openPrivacyPolicy(
        scope: ColumnScope,
        context: Context,
    ) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/privacy")),
            )
        }
    }

    /**
     * Works like openPrivacyPolicy but for the terms page, and runCatching drops any exception
     * from startActivity, so a failed launch gives the user no feedback.
     */
    private fun openTerms(
        scope: ColumnScope,
        context: Context,
    ) {
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://app-site.example/terms")),
            )
        }
    }
}
