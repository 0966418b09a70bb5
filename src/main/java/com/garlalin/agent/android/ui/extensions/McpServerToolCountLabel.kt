package com.garlalin.agent.android.ui.extensions

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.settings.McpServerUiState

/**
 * Badge content for one server, showing its own tool count rather than the length of any list.
 */
@Composable
internal fun McpServerToolCountLabel(server: McpServerUiState) {
    // Uses smaller padding than the list-size badges and no monospace font, so it renders
    // visibly lighter than the section count.
    Text(server.toolCount.toString(), modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), color = Color(0xFF3B82F6), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelSmall)
}
