/*
 * Shows a field for the user's name and a picker for address style, and each edit goes to
 * updateConfig as a config copy that changes just one field.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.ui.theme.AgentTokens

@Composable
internal fun UserDetailsContent(
    localConfig: MutableState<AgentConfig>,
    onConfigChange: (AgentConfig) -> Unit,
) {
    InlineTextField(
        value = localConfig.value.userName,
        onValueChange = { updateConfig(onConfigChange, localConfig) { copy(userName = it) } },
        placeholder = stringResource(R.string.persona_your_name),
    )

    HorizontalDivider(color = AgentTokens.borderSubtle)

    // Each option pairs a stored key with a localized label, so userFormality holds "informal" or
    // "formal" rather than the translated text; a stored value that matches neither key is still
    // passed to PickerRow unchanged.
    PickerRow(
        label = stringResource(R.string.persona_address_style),
        value = localConfig.value.userFormality,
        options = listOf("informal" to stringResource(R.string.persona_informal), "formal" to stringResource(R.string.persona_formal)),
        onValueChange = { v -> updateConfig(onConfigChange, localConfig) { copy(userFormality = v) } },
    )

}
