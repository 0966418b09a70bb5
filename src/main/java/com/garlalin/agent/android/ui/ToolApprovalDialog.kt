/*
 * Shows one pending tool call, with the calling agent's id and an argument summary, so the user
 * can approve or deny it. The dialog holds only the remember-checkbox state. Approve, deny and
 * rule removal all go straight to callbacks, and approve carries the checkbox value. Kept rules
 * are listed with a label from conditionLabel and a button to remove each.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.AutoApproveCondition
import com.garlalin.agent.android.runtime.AutoApproveRule
import com.garlalin.agent.android.runtime.ToolApprovalRequest
import java.text.DateFormat
import java.util.Date

/**
 * Prompt for a pending ApprovalManager request: approve (optionally remembering the choice, which
 * ApprovalManager keeps as an Always rule), deny, and the auto-approve rules already kept.
 */
@Composable
fun ToolApprovalDialog(
    request: ToolApprovalRequest,
    autoApproveRules: List<AutoApproveRule>,
    onApprove: (rememberChoice: Boolean) -> Unit,
    onDeny: () -> Unit,
    onRemoveRule: (toolName: String) -> Unit,
) {
    // Keyed on request.id, so the checkbox starts unchecked again for each new request even while
    // the dialog stays in composition.
    var remember by remember(request.id) { mutableStateOf(false) }
    // Dismissing by back press or by tapping outside calls onDeny, so closing the dialog counts as
    // a denial.
    AlertDialog(
        onDismissRequest = onDeny,
        title = { Text(request.toolName) },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                Text(request.agentId, style = MaterialTheme.typography.labelMedium)
                Text(request.argumentsSummary, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Toggling only changes this local flag; nothing is kept until Approve passes
                    // it to onApprove.
                    Checkbox(checked = remember, onCheckedChange = { remember = it }, modifier = Modifier.testTag("approval-remember"))
                    Text("Always allow ${request.toolName}")
                }
                // The rules section is left out entirely when no rules are kept.
                if (autoApproveRules.isNotEmpty()) {
                    Text("Auto-approved tools", style = MaterialTheme.typography.titleSmall)
                    autoApproveRules.forEach { rule ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${rule.toolName} · ${conditionLabel(rule.condition)}", Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
                            // Removal passes only the rule's tool name to the caller.
                            IconButton(onClick = { onRemoveRule(rule.toolName) }) { Icon(Icons.Rounded.Close, contentDescription = null) }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { onApprove(remember) }, modifier = Modifier.testTag("approval-approve")) { Text(stringResource(R.string.approval_approve)) }
        },
        dismissButton = {
            TextButton(onClick = onDeny, modifier = Modifier.testTag("approval-deny")) { Text(stringResource(R.string.approval_deny)) }
        },
    )
}

/**
 * Exhaustive over AutoApproveCondition, so a new condition type must get a label here; e.g. Count
 * with remaining 3 reads "3×". UntilDate is formatted in the default locale's date-time style,
 * which also uses the default time zone.
 */
private fun conditionLabel(condition: AutoApproveCondition): String = when (condition) {
    AutoApproveCondition.Always -> "always"
    is AutoApproveCondition.Count -> "${condition.remaining}×"
    is AutoApproveCondition.UntilDate -> DateFormat.getDateTimeInstance().format(Date(condition.untilMs))
    is AutoApproveCondition.SameArguments -> "same arguments"
}
