/*
 * Lists, creates, edits, runs and deletes stored workflows on one settings screen. The top
 * composable keeps the selected workflow id, a refresh counter and two dialog messages. It shows
 * the list when the id does not resolve to a stored workflow, and the editor pane otherwise. The
 * editor works on an in-memory draft that the pure node helpers rebuild as copies. That draft
 * reaches the store only through Save or Run. Runs are launched in the screen's coroutine scope,
 * report their outcome through the callbacks into the message state, and then bump the counter so
 * the list re-reads the store.
 */
package com.garlalin.agent.android.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.garlalin.agent.android.R
import com.garlalin.agent.android.runtime.AppEnvironment
import com.garlalin.agent.android.state.WorkflowDefinition
import com.garlalin.agent.android.state.WorkflowEdgeDefinition
import com.garlalin.agent.android.state.WorkflowNodeDefinition
import com.garlalin.agent.android.ui.Spacing
import com.garlalin.agent.android.ui.WorkflowEditorView
import com.garlalin.agent.android.ui.WorkflowListView
import com.garlalin.agent.android.ui.WorkflowNodeSummary
import com.garlalin.agent.android.ui.WorkflowSummary
import java.time.Instant
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject

/**
 * Entry point of the screen. onBack is called only when the back arrow is pressed while no
 * workflow is open; otherwise the arrow just returns to the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun WorkflowSettingsScreen(onBack: () -> Unit) {
    // Bumped to reload workflows from the store.
    var refreshToken by rememberSaveable { mutableIntStateOf(0) }
    // Null means the list is shown. A non-null id opens the editor only if the store still returns
    // a workflow for it. It is saveable, so the open workflow survives configuration changes.
    var editingWorkflowId by rememberSaveable { mutableStateOf<String?>(null) }
    // A non-null value shows the success dialog, and dismissing it sets it back to null.
    // errorMessage below works the same way for the failure dialog.
    var runResultMessage by rememberSaveable { mutableStateOf<String?>(null) }
    var errorMessage by rememberSaveable { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // Both labels are resolved here because stringResource can only be called during composition,
    // not inside the launched coroutines that use them.
    val runFinishedLabel = stringResource(R.string.workflow_run_finished)
    val workflowRunFailedLabel = stringResource(R.string.workflow_run_failed)

    // Reads the whole store during composition, but only when refreshToken changes, so every
    // mutation below must bump it to appear in the list.
    val workflows =
        remember(refreshToken) {
            AppEnvironment.workflowStore.list().map { workflow ->
                                WorkflowSummary(
                                    id = workflow.id,
                                    name = workflow.name,
                                    description = workflow.description,
                                    nodeCount = workflow.nodes.size,
                                    isEnabled = workflow.isEnabled,
                                    lastRunMs =
                                        runCatching {
                                            // Each workflow's last run is looked up separately.
                                            // executedAt must be an ISO-8601 instant string.
                                            // runCatching turns a parse failure into a null
                                            // lastRunMs instead of breaking the whole list.
                                            AppEnvironment.workflowStore.lastRun(workflow.id)?.executedAt?.let {
                                                Instant.parse(it).toEpochMilli()
                                            }
                                        }.getOrNull(),
                                )
                            }
        }

    val currentWorkflow =
        remember(editingWorkflowId, refreshToken) {
            // Keyed on refreshToken too, so a save or run re-reads the stored copy. If the id was
            // deleted, get yields null and the list is shown again.
            editingWorkflowId?.let { id -> AppEnvironment.workflowStore.get(id) }
        }

    Scaffold(
        containerColor = Color.Black,
        topBar = {
            TopAppBar(
                title = {
                    WorkflowTopBarTitle(currentWorkflow)
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            if (editingWorkflowId != null) {
                                // Leaving the editor this way drops any unsaved draft, since the
                                // pane and its remembered state leave composition.
                                editingWorkflowId = null
                            } else {
                                onBack()
                            }
                        },
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Black),
            )
        },
    ) { innerPadding ->
        if (currentWorkflow == null) {
            // onCreate saves the new workflow before setting the id, because currentWorkflow is
            // looked up from the store and would be null otherwise. Delete failures are swallowed,
            // but the list is refreshed either way.
            WorkflowListView(
                workflows = workflows,
                onRun = { workflowId ->
                    scope.launch {
                        // The coroutine belongs to this composition's scope, so it is cancelled if
                        // the screen leaves composition mid-run.
                        runWorkflowAndReport(
                            workflowId = workflowId,
                            runFinishedLabel = runFinishedLabel,
                            onRunResult = { runResultMessage = it },
                            onRefresh = { refreshToken++ },
                            workflowRunFailedLabel = workflowRunFailedLabel,
                            onError = { errorMessage = it },
                        )
                    }
                },
                onDelete = { workflowId ->
                    runCatching { AppEnvironment.workflowStore.delete(workflowId) }
                    refreshToken++
                },
                onSelect = { workflowId ->
                    editingWorkflowId = workflowId
                },
                onCreate = {
                    val workflow = newWorkflowDefinition()
                    AppEnvironment.workflowStore.upsert(workflow)
                    refreshToken++
                    editingWorkflowId = workflow.id
                },
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
            )
        } else {
            // Save bumps refreshToken so the stored copy is re-read. The pane then replaces its
            // draft whenever that copy's id or updatedAt differs from before.
            WorkflowEditorPane(
                workflow = currentWorkflow,
                onSave = { saved ->
                    AppEnvironment.workflowStore.upsert(saved)
                    refreshToken++
                    editingWorkflowId = saved.id
                },
                onRun = { saved ->
                    scope.launch {
                        // Uses the overload that takes the draft itself, so unsaved edits are
                        // stored before the run.
                        runWorkflowAndReport(
                            workflow = saved,
                            runFinishedLabel = runFinishedLabel,
                            onRunResult = { runResultMessage = it },
                            onRefresh = { refreshToken++ },
                            workflowRunFailedLabel = workflowRunFailedLabel,
                            onError = { errorMessage = it },
                        )
                    }
                },
                onBack = {
                    editingWorkflowId = null
                    refreshToken++
                },
                onError = { errorMessage = it },
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(innerPadding),
            )
        }
    }

    if (runResultMessage != null) {
        AlertDialog(
            onDismissRequest = { runResultMessage = null },
            confirmButton = {
                TextButton(onClick = { runResultMessage = null }) {
                    // Uses the platform's own OK string rather than an app resource.
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.workflow_run_finished)) },
            text = { Text(runResultMessage.orEmpty()) },
        )
    }

    // Node config errors from the editor also land here, so they are shown under the run-failed
    // title as well.
    if (errorMessage != null) {
        AlertDialog(
            onDismissRequest = { errorMessage = null },
            confirmButton = {
                TextButton(onClick = { errorMessage = null }) {
                    Text(stringResource(android.R.string.ok))
                }
            },
            title = { Text(stringResource(R.string.workflow_run_failed)) },
            text = { Text(errorMessage.orEmpty()) },
        )
    }
}

/**
 * Editor for one workflow. Every change edits only the local draft, and nothing is stored until
 * onSave or onRun receives it.
 */
@Composable
private fun WorkflowEditorPane(
    workflow: WorkflowDefinition,
    onSave: (WorkflowDefinition) -> Unit,
    onRun: (WorkflowDefinition) -> Unit,
    onBack: () -> Unit,
    onError: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Keyed on id and updatedAt, so a newly stored version of the same workflow replaces the
    // draft, while recompositions keep the user's edits.
    var draft by remember(workflow.id, workflow.updatedAt) { mutableStateOf(workflow) }
    // A null target means the node dialog adds a node, and a non-null target means it edits that
    // node. Keyed on workflow.id, so switching workflows resets it.
    var nodeEditorTargetId by rememberSaveable(workflow.id) { mutableStateOf<String?>(null) }
    var isNodeDialogVisible by rememberSaveable(workflow.id) { mutableStateOf(false) }
    var nodeEditorDraft by remember(workflow.id) { mutableStateOf(WorkflowNodeEditorDraft()) }

    LaunchedEffect(workflow.id, workflow.updatedAt) {
        draft = workflow
    }

    Column(
        modifier = modifier
            .padding(horizontal = Spacing.lg, vertical = Spacing.md),
        verticalArrangement = Arrangement.spacedBy(Spacing.md),
        horizontalAlignment = Alignment.Start,
    ) {
        // Edits are applied as immutable copies of the draft. Fields that are not edited here pass
        // through unchanged.
        OutlinedTextField(
            value = draft.name,
            onValueChange = { draft = draft.copy(name = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Name") },
            singleLine = true,
        )
        OutlinedTextField(
            value = draft.description,
            onValueChange = { draft = draft.copy(description = it) },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Description") },
            minLines = 2,
        )

        // In a row, so the node list below keeps its room on a small screen.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(Spacing.sm),
        ) {
            // Save and Run share the same guard: both stay disabled while the name is blank.
            TextButton(
                onClick = { onSave(draft) },
                enabled = draft.name.isNotBlank(),
            ) {
                Text("Save")
            }
            TextButton(
                onClick = { onRun(draft) },
                enabled = draft.name.isNotBlank(),
            ) {
                Text("Run")
            }
            // Calls straight back without saving. The parent then clears the selection and
            // refreshes.
            TextButton(onClick = onBack) {
                Text("Back")
            }
        }

        // Each node's outgoing links come from the edges. For a new workflow, the trigger gets
        // nextNodeIds = [end's id] and the end node gets an empty list.
        WorkflowEditorView(
            title = draft.name.ifBlank { stringResource(R.string.workflow_new_name) },
            nodes =
                draft.nodes.map { node ->
                    WorkflowNodeSummary(
                        id = node.id,
                        type = node.type,
                        label = node.label,
                        positionX = node.positionX.toFloat(),
                        positionY = node.positionY.toFloat(),
                        nextNodeIds =
                            draft.edges
                                .filter { it.fromNodeId == node.id }
                                .map { it.toNodeId },
                    )
                },
            onAddNode = {
                nodeEditorTargetId = null
                nodeEditorDraft = WorkflowNodeEditorDraft()
                isNodeDialogVisible = true
            },
            onEditNode = editNode@{ nodeId ->
                val node = draft.nodes.firstOrNull { it.id == nodeId } ?: return@editNode
                // The node id is stored so confirm updates this node rather than appending. An id
                // no longer in the draft is ignored by the early return above.
                nodeEditorTargetId = nodeId
                // The config is shown as pretty-printed JSON with two-space indents, the same
                // format the confirm step parses back.
                nodeEditorDraft =
                    WorkflowNodeEditorDraft(
                        node.type,
                        node.label,
                        workflowEditorJson.encodeToString(JsonObject.serializer(), node.config),
                    )
                isNodeDialogVisible = true
            },
            onDeleteNode = { nodeId ->
                draft = deleteWorkflowNode(draft, nodeId)
            },
            modifier = Modifier.weight(1f),
        )
    }

    // The dialog is stateless, and this pane owns its draft and target. Dismiss resets both, so
    // the next add starts from empty fields.
    if (isNodeDialogVisible) {
        WorkflowNodeEditorDialog(
            nodeEditorTargetId = nodeEditorTargetId,
            nodeEditorDraft = nodeEditorDraft,
            onNodeEditorDraftChange = { nodeEditorDraft = it },
            onDismiss = {
                isNodeDialogVisible = false
                nodeEditorTargetId = null
                nodeEditorDraft = WorkflowNodeEditorDraft()
            },
            onConfirm = {
                runCatching {
                    // Parsing the config may throw. In that case the draft is not assigned and the
                    // dialog stays open with the typed text, while the message goes to onError.
                    draft =
                        if (nodeEditorTargetId == null) {
                            appendWorkflowNode(draft, nodeEditorDraft)
                        } else {
                            // The target is known to be non-null in this branch. orEmpty only
                            // satisfies the type, because the delegated property cannot be
                            // smart-cast.
                            updateWorkflowNode(draft, nodeEditorTargetId.orEmpty(), nodeEditorDraft)
                        }
                    isNodeDialogVisible = false
                    nodeEditorTargetId = null
                    nodeEditorDraft = WorkflowNodeEditorDraft()
                }.onFailure { error ->
                    onError(error.message ?: "Could not save workflow node.")
                }
            },
        )
    }
}

/**
 * Renders the add or edit form. It holds no state: every keystroke is sent up as a full copy of
 * the draft.
 */
@Composable
private fun WorkflowNodeEditorDialog(
    nodeEditorTargetId: String?,
    nodeEditorDraft: WorkflowNodeEditorDraft,
    onNodeEditorDraftChange: (WorkflowNodeEditorDraft) -> Unit,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {
                Text(stringResource(android.R.string.ok))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(android.R.string.cancel))
            }
        },
        title = {
            Text(
                if (nodeEditorTargetId == null) {
                    stringResource(R.string.workflow_add_node)
                } else {
                    stringResource(R.string.workflow_edit_node)
                },
            )
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(Spacing.md)) {
                OutlinedTextField(
                    value = nodeEditorDraft.type,
                    onValueChange = { onNodeEditorDraftChange(nodeEditorDraft.copy(type = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Type") },
                    singleLine = true,
                )
                // The test tag lets UI tests find the label field.
                OutlinedTextField(
                    value = nodeEditorDraft.label,
                    onValueChange = { onNodeEditorDraftChange(nodeEditorDraft.copy(label = it)) },
                    modifier = Modifier.fillMaxWidth().testTag("workflow-node-label"),
                    label = { Text("Label") },
                    singleLine = true,
                )
                // Free text, not checked while typing. It is validated only when confirm parses
                // it.
                OutlinedTextField(
                    value = nodeEditorDraft.configText,
                    onValueChange = { onNodeEditorDraftChange(nodeEditorDraft.copy(configText = it)) },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("Config (JSON)") },
                    minLines = 4,
                )
            }
        },
    )
}

/**
 * Builds a two-node workflow, trigger to end, joined by one edge. The edge reads the ids from the
 * constructed nodes, so it always points at the nodes in this list.
 */
internal fun newWorkflowDefinition(): WorkflowDefinition {
    val trigger = WorkflowNodeDefinition(type = "trigger", label = "Start", config = buildJsonObject { })
    val end = WorkflowNodeDefinition(type = "end", label = "Done", config = buildJsonObject { })
    return WorkflowDefinition(
        name = "New Workflow",
        nodes = listOf(trigger, end),
        edges =
            listOf(
                WorkflowEdgeDefinition(
                    fromNodeId = trigger.id,
                    toNodeId = end.id,
                ),
            ),
    )
}

/**
 * Blank type or label fall back to "action" and "New Node". The node is added at the end without
 * any edges. An invalid or non-object config throws before the workflow is copied.
 */
internal fun appendWorkflowNode(
    workflow: WorkflowDefinition,
    draft: WorkflowNodeEditorDraft,
): WorkflowDefinition {
    val node = WorkflowNodeDefinition(
        type = draft.type.trim().ifBlank { "action" },
        label = draft.label.trim().ifBlank { "New Node" },
        config = parseWorkflowNodeConfig(draft.configText),
    )
    return workflow.copy(nodes = workflow.nodes + node)
}

/**
 * Blank type or label keep the node's current values. The config is always replaced, so clearing
 * its text resets it to {}. An id that matches no node returns a workflow with the same nodes.
 */
internal fun updateWorkflowNode(
    workflow: WorkflowDefinition,
    nodeId: String,
    draft: WorkflowNodeEditorDraft,
): WorkflowDefinition {
    return workflow.copy(
        nodes =
            workflow.nodes.map { current ->
                if (current.id != nodeId) {
                    current
                } else {
                    current.copy(
                        type = draft.type.trim().ifBlank { current.type },
                        label = draft.label.trim().ifBlank { current.label },
                        config = parseWorkflowNodeConfig(draft.configText),
                    )
                }
            },
    )
}

/**
 * Removes the node and every edge that touches it. With A→B and B→C, deleting B leaves A and C
 * with no edges. Any edge whose endpoint was already missing is dropped too.
 */
internal fun deleteWorkflowNode(
    workflow: WorkflowDefinition,
    nodeId: String,
): WorkflowDefinition {
    val nextNodes = workflow.nodes.filterNot { it.id == nodeId }
    val nextNodeIds = nextNodes.map { it.id }.toSet()
    val nextEdges =
        workflow.edges.filter { edge ->
            edge.fromNodeId in nextNodeIds && edge.toNodeId in nextNodeIds
        }
    return workflow.copy(nodes = nextNodes, edges = nextEdges)
}

/**
 * Used both to format a node's config for editing and to parse it back on confirm.
 */
private val workflowEditorJson = Json {
    prettyPrint = true
    prettyPrintIndent = "  "
    ignoreUnknownKeys = true
}

/**
 * Blank or whitespace-only text becomes {}. Malformed JSON fails in parseToJsonElement, and valid
 * JSON that is not an object, such as [1], fails in jsonObject, so callers must handle the
 * exception.
 */
private fun parseWorkflowNodeConfig(configText: String): JsonObject {
    val raw = configText.trim().ifBlank { "{}" }
    val element = workflowEditorJson.parseToJsonElement(raw)
    return element.jsonObject
}

/**
 * Shows the open workflow's stored name, not the draft's, or the section title when none is open.
 */
@Composable
private fun WorkflowTopBarTitle(currentWorkflow: WorkflowDefinition?) {
    Text(currentWorkflow?.name ?: stringResource(R.string.settings_workflows))
}

/** Runs the stored workflow through AppEnvironment.runWorkflow and reports its outcome. */
private suspend fun runWorkflowAndReport(
    workflowId: String,
    runFinishedLabel: String,
    onRunResult: (String) -> Unit,
    onRefresh: () -> Unit,
    workflowRunFailedLabel: String,
    onError: (String) -> Unit,
) {
    // A failed Result and a run that reports success = false both go to onError. A successful run
    // with blank output and 3 nodes executed shows "<finished label> (3)".
    AppEnvironment.runWorkflow(workflowId)
        .onSuccess { result ->
            if (result.success) {
                onRunResult(result.output.ifBlank { "$runFinishedLabel (${result.nodesExecuted})" })
            } else {
                onError(result.errors.joinToString("\n").ifBlank { workflowRunFailedLabel })
            }
        }
        .onFailure { error -> onError(error.message ?: workflowRunFailedLabel) }
    // Runs after either outcome, so the list picks up the new last-run time even when the run
    // failed.
    onRefresh()
}

/** Saves the editor's draft first, so the run uses what is shown, then runs it by id. */
private suspend fun runWorkflowAndReport(
    workflow: WorkflowDefinition,
    runFinishedLabel: String,
    onRunResult: (String) -> Unit,
    onRefresh: () -> Unit,
    workflowRunFailedLabel: String,
    onError: (String) -> Unit,
) {
    // The draft is stored before running because runWorkflow receives only the id.
    AppEnvironment.workflowStore.upsert(workflow)
    runWorkflowAndReport(workflow.id, runFinishedLabel, onRunResult, onRefresh, workflowRunFailedLabel, onError)
}
