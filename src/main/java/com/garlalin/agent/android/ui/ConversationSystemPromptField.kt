/*
 * Shows a full-width, multi-line text field for the system prompt, bound to a caller-owned
 * MutableState so every edit is visible to whoever holds it.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.garlalin.agent.android.ui.theme.AgentTokens

internal class ConversationSystemPromptField(
    private val systemPrompt: MutableState<String>,
) {
    @Composable
    operator fun invoke() {
        // Each edit replaces systemPrompt.value whole. minLines = 4 keeps four lines of height
        // even when the prompt is empty.
        OutlinedTextField(
            value = systemPrompt.value,
            onValueChange = { systemPrompt.value = it },
            modifier = Modifier
                .fillMaxWidth()
                .testTag("conversation-settings-system-prompt"),
            placeholder = { systemPromptPlaceholder() },
            singleLine = false,
            minLines = 4,
            shape = RoundedCornerShape(AgentTokens.radiusCard),
        )
    }
}
