/*
 * Shows a text field for a per-conversation model override and a button that asks for the model
 * picker. Both are bound to MutableState owned by the caller. Typing writes straight into
 * modelOverride. The button only ever sets showModelPicker to true and never sets it back to
 * false.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R
import com.garlalin.agent.android.ui.theme.AgentTokens

@Composable
fun ConversationModelSettingsContent(
    modelOverride: MutableState<String>,
    showModelPicker: MutableState<Boolean>,
) {
    // Whatever is typed is stored as is, with no trimming or checks here, and that includes an
    // empty string. The placeholder shows while the value is empty.
    OutlinedTextField(
        value = modelOverride.value,
        onValueChange = { modelOverride.value = it },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("conversation-settings-model"),
        placeholder = { Text(stringResource(R.string.chat_settings_model_placeholder)) },
        shape = RoundedCornerShape(AgentTokens.radiusCard),
    )
    // These two controls have no Row or Column around them, so the parent layout the caller places
    // this in decides how they are arranged.
    FilledTonalButton(
        onClick = { showModelPicker.value = true },
        modifier = Modifier.testTag("conversation-settings-model-open"),
        content = { Text(stringResource(R.string.chat_settings_model_picker)) },
    )
}
