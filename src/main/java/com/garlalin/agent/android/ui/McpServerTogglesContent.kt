/*
 * Shows one toggle row per available MCP server, or a muted hint when there are none. The
 * selection is a set of server names in a caller-owned MutableState, and each toggle writes a new
 * set back so Compose sees the change and redraws.
 */
package com.garlalin.agent.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R

/** 对话设置中的 MCP 服务开关内容组件。 */
class McpServerTogglesContent(
    private val settings: ConversationSettingsSnapshot,
    private val selectedMcpServers: MutableState<Set<String>>,
) {
    /** 显示可用 MCP 服务列表；没有服务时显示提示文本。 */
    @Composable
    fun Content() {
        if (settings.availableMcpServers.isEmpty()) {
            Text(
                text = stringResource(R.string.chat_settings_no_mcp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            return
        }
        // Servers are keyed by name for the checked state, test tag and selection entry, so two
        // servers sharing a name would toggle together.
        settings.availableMcpServers.forEach { server ->
            ToggleRow(
                title = server.name,
                description = server.url,
                checked = server.name in selectedMcpServers.value,
                testTag = "conversation-mcp-toggle-${server.name}",
                onCheckedChange = { checked ->
                    selectedMcpServers.value =
                        if (checked) {
                            // Set plus returns a new set; adding a name already present, as in
                            // {"a"} + "a", still gives {"a"}.
                            selectedMcpServers.value + server.name
                        } else {
                            selectedMcpServers.value - server.name
                        }
                },
            )
        }
    }
}
