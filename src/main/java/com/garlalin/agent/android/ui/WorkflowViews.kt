package com.garlalin.agent.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountTree
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import java.text.DateFormat
import java.util.Date

/**
 * The workflows list WorkflowSettingsScreen shows: each workflow with its node count and last
 * run, a run and a delete button; tapping a workflow opens it in the editor; the create button
 * adds a new one.
 */
@Composable
internal fun WorkflowListView(
    workflows: List<WorkflowSummary>,
    onRun: (String) -> Unit,
    onDelete: (String) -> Unit,
    onSelect: (String) -> Unit,
    onCreate: () -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(modifier) {
        item {
            Button(onClick = onCreate, modifier = Modifier.fillMaxWidth().padding(Spacing.lg).testTag("workflow-create")) {
                Text(stringResource(R.string.workflow_create))
            }
        }
        if (workflows.isEmpty()) {
            item {
                Text(
                    stringResource(R.string.workflow_empty),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(Spacing.xl),
                )
            }
        }
        items(workflows, key = { it.id }) { workflow ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onSelect(workflow.id) }
                    .padding(horizontal = Spacing.lg, vertical = Spacing.sm)
                    .testTag("workflow:${workflow.name}"),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CategoryIcon(Icons.Rounded.AccountTree, WorkflowNodeType.ACTION.color, 32.dp)
                Column(Modifier.weight(1f)) {
                    Text(workflow.name, style = MaterialTheme.typography.bodyLarge)
                    val lastRun = workflow.lastRunMs?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it)) }
                    Text(
                        listOfNotNull("${workflow.nodeCount} ${stringResource(R.string.workflow_nodes)}", lastRun).joinToString(" · "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = { onRun(workflow.id) }, modifier = Modifier.testTag("workflow-run:${workflow.name}")) {
                    Icon(Icons.Rounded.PlayArrow, contentDescription = stringResource(R.string.workflow_run))
                }
                IconButton(onClick = { onDelete(workflow.id) }, modifier = Modifier.testTag("workflow-delete:${workflow.name}")) {
                    Icon(Icons.Rounded.Delete, contentDescription = null)
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }
    }
}

/**
 * A workflow's nodes in order, each with its type's icon and colour, its label and the nodes it
 * leads to; tapping a node edits it, the delete button removes it, the add button adds one.
 */
@Composable
internal fun WorkflowEditorView(
    title: String,
    nodes: List<WorkflowNodeSummary>,
    onAddNode: () -> Unit,
    onEditNode: (String) -> Unit,
    onDeleteNode: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val labels = nodes.associate { it.id to it.label }
    LazyColumn(modifier) {
        item {
            Text(title, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(vertical = Spacing.sm))
        }
        items(nodes, key = { it.id }) { node ->
            val type = WorkflowNodeType.fromKey(node.type)
            Row(
                Modifier
                    .fillMaxWidth()
                    .clickable { onEditNode(node.id) }
                    .padding(vertical = Spacing.sm)
                    .testTag("workflow-node:${node.label}"),
                horizontalArrangement = Arrangement.spacedBy(Spacing.md),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                CategoryIcon(type?.icon ?: Icons.Rounded.AccountTree, type?.color ?: WorkflowNodeType.ACTION.color, 28.dp)
                Column(Modifier.weight(1f)) {
                    Text(node.label, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        (listOf(type?.let { stringResource(it.labelRes) } ?: node.type) +
                            node.nextNodeIds.mapNotNull { labels[it] }.map { "→ $it" }).joinToString("  "),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                IconButton(onClick = { onDeleteNode(node.id) }) {
                    Icon(Icons.Rounded.Delete, contentDescription = null)
                }
            }
        }
        item {
            OutlinedButton(onClick = onAddNode, modifier = Modifier.fillMaxWidth().testTag("workflow-add-node")) {
                Text(stringResource(R.string.workflow_add_node))
            }
        }
    }
}
