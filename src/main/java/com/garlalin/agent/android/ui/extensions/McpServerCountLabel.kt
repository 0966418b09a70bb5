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
import com.garlalin.agent.android.ui.settings.McpServerUiState

/**
 * Badge content showing how many MCP servers the list holds; it reads the captured list on each
 * invocation, so an empty list shows 0.
 */
@Composable
internal fun McpServerCountLabel(mcpServers: List<McpServerUiState>) {
    // The monospace font keeps badge width steady as the count changes digits, for example
    // from 9 to 10.
    Text(mcpServers.size.toString(), modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp), color = Color(0xFF3B82F6), fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
}
