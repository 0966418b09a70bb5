package com.garlalin.agent.android.ui.extensions

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Badge content showing how many credentials the list holds, in the orange accent that sets it
 * apart from the blue MCP badge.
 */
@Composable
internal fun CredentialCountLabel(credentials: List<CredentialUi>) {
    // Same padding and monospace font as the MCP count badge, so both section badges line up
    // in size.
    Text(credentials.size.toString(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFFF97316), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
}
