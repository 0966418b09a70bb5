/*
 * Renders a three-way choice of personality level as option rows separated by dividers. Each row's
 * selected flag compares the current localConfig value against one PersonalityLevel constant. Each
 * row's click passes a copy of the config, with that constant set, to updateConfig along with the
 * callback and the state. Because the flags read localConfig.value during composition, a change to
 * that state recomposes the rows.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.TheaterComedy
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource

import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.config.AgentConfig
import com.garlalin.agent.android.core.config.PersonalityLevel
import com.garlalin.agent.android.ui.theme.AgentTokens

@Composable
internal fun PersonalityLevelContent(
    localConfig: MutableState<AgentConfig>,
    onConfigChange: (AgentConfig) -> Unit,
) {
    // At most one row is marked selected, since each row compares against a different constant; if
    // personalityLevel holds some other value, none is.
    PersonalityOption(
        stringResource(R.string.persona_llm),
        stringResource(R.string.persona_llm_desc),
        Icons.Rounded.Computer,
        localConfig.value.personalityLevel == PersonalityLevel.LLM,
    ) { updateConfig(onConfigChange, localConfig) { copy(personalityLevel = PersonalityLevel.LLM) } }

    HorizontalDivider(color = AgentTokens.borderSubtle)

    PersonalityOption(
        stringResource(R.string.persona_human),
        stringResource(R.string.persona_human_desc),
        Icons.Rounded.Person,
        localConfig.value.personalityLevel == PersonalityLevel.HUMAN,
    ) { updateConfig(onConfigChange, localConfig) { copy(personalityLevel = PersonalityLevel.HUMAN) } }

    HorizontalDivider(color = AgentTokens.borderSubtle)

    PersonalityOption(
        stringResource(R.string.persona_realistic),
        stringResource(R.string.persona_realistic_desc),
        Icons.Rounded.TheaterComedy,
        localConfig.value.personalityLevel == PersonalityLevel.REALISTIC,
    ) { updateConfig(onConfigChange, localConfig) { copy(personalityLevel = PersonalityLevel.REALISTIC) } }
}
