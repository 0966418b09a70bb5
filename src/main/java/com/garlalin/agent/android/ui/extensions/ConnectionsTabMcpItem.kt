package com.garlalin.agent.android.ui.extensions

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.settings.McpServerUiState

/**
 * Lazy-list item that wraps the MCP section in a bordered card; the scope argument is unused, so
 * the card always fills the row width.
 */
@Composable
internal fun LazyItemScope.ConnectionsTabMcpItem(mcpServers: List<McpServerUiState>, onManageMcp: () -> Unit) {
    // The border and the surface share the same 16.dp corner shape so the outline follows the
    // clipped corners; the border is the accent blue at 15% alpha.
    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm).border(1.dp, Color(0xFF3B82F6).copy(alpha = 0.15f), RoundedCornerShape(16.dp)), shape = RoundedCornerShape(16.dp), color = Color(0xFF1C1C1E)) {
        // Hands the captured list and manage callback straight to the section body, so this
        // item adds framing only.
        connectionsTabMcpContent(mcpServers, onManageMcp)
    }
}
