/*
 * Lists the available skills as toggle rows, or a muted hint when the list is empty. Which skills
 * are on is a set of skill names in a caller-owned MutableState; each change replaces that set
 * with a new one, which triggers recomposition.
 */
package com.garlalin.agent.android.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R

/** 对话设置中的技能开关内容组件。 */
class SkillTogglesContent(
    private val settings: ConversationSettingsSnapshot,
    private val selectedSkills: MutableState<Set<String>>,
) {
    /** 显示可用技能列表；没有技能时显示提示文本。 */
    @Composable
    fun Content() {
        if (settings.availableSkills.isEmpty()) {
            Text(
                text = stringResource(R.string.chat_settings_no_skills),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            return
        }
        // The skill name is both the selection key and part of the test tag, so skills with equal
        // names share one switch state.
        settings.availableSkills.forEach { skill ->
            ToggleRow(
                title = skill.name,
                description = skill.description,
                checked = skill.name in selectedSkills.value,
                testTag = "conversation-skill-toggle-${skill.name}",
                onCheckedChange = { checked ->
                    selectedSkills.value =
                        if (checked) {
                            selectedSkills.value + skill.name
                        } else {
                            // Set minus returns a new set, and removing an absent name leaves the
                            // contents unchanged.
                            selectedSkills.value - skill.name
                        }
                },
            )
        }
    }
}
