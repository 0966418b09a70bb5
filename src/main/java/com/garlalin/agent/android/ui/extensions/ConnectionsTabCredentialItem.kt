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

/**
 * Lazy-list item framing the credentials section in a card matching the MCP card, differing only
 * in accent colour.
 */
@Composable
internal fun LazyItemScope.ConnectionsTabCredentialItem(credentials: List<CredentialUi>) {
    // The outline uses the orange accent at 15% alpha with the same 16.dp corner shape as the
    // surface, so edges and border stay aligned.
    Surface(modifier = Modifier.fillMaxWidth().padding(horizontal = Spacing.lg, vertical = Spacing.sm).border(1.dp, Color(0xFFF97316).copy(alpha = 0.15f), RoundedCornerShape(16.dp)), shape = RoundedCornerShape(16.dp), color = Color(0xFF1C1C1E)) {
        connectionsTabCredentialContent(credentials)
    }
}
