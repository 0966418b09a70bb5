package com.garlalin.agent.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.Checklist
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garlalin.agent.android.R
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.exportAsText
import com.garlalin.agent.android.core.runtime.ConversationRunState
import com.garlalin.agent.android.runtime.UsageSnapshot
import com.garlalin.agent.android.runtime.WarningLevel
import com.garlalin.agent.android.ui.chat.StreamingText
import com.garlalin.agent.android.ui.chat.TodoItem
import com.garlalin.agent.android.ui.chat.TodoProgressSheet
import com.garlalin.agent.android.ui.chat.ToolCallView
import com.garlalin.agent.android.ui.chat.ToolResultView
import com.garlalin.agent.android.ui.theme.AgentTokens
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The chat of one conversation: header, message list, and the composer. It holds only view state
 * (draft, reply target, pending attachments, open menus); every action goes to a callback. The
 * trailing parameters with defaults are the ones MainShellContent does not pass yet.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun ChatScreen(
    conversation: Conversation,
    runState: ConversationRunState?,
    availableModels: List<ConversationModelOption>,
    defaultIntermediateStepsEnabled: Boolean,
    parentConversationTitle: String?,
    onBackToParent: () -> Unit,
    onNewSession: () -> Unit,
    focusedMessageId: String?,
    onFocusedMessageConsumed: (String) -> Unit,
    onBranchFromMessage: (String) -> Unit,
    onClearConversationMessages: (String) -> Unit,
    onOpenSettings: () -> Unit,
    onToggleIntermediateSteps: () -> Unit,
    onSetConversationModelOverride: (String, String?) -> Unit,
    onShareConversationText: (String) -> Unit,
    onCopyMessageText: (String) -> Unit,
    onShareMessageAttachment: (MessageContentBlock) -> Boolean,
    onSend: (String) -> Unit,
    onSendWithReply: (String, String) -> Unit,
    onSendContentBlocks: (List<MessageContentBlock>) -> Unit,
    onSendContentBlocksWithReply: (List<MessageContentBlock>, String) -> Unit,
    onCaptureImage: suspend (Boolean) -> Result<MessageContentBlock.ImagePath>,
    onImportFiles: suspend () -> Result<List<MessageContentBlock>>,
    onStartVoiceInput: suspend () -> Result<String>,
    onStopVoiceInput: suspend () -> Result<VoiceComposerCapture>,
    onCancelVoiceInput: suspend () -> Result<Unit>,
    modifier: Modifier = Modifier,
    todoItems: List<TodoItem> = emptyList(),
    usage: UsageSnapshot? = null,
    usageWarning: WarningLevel? = null,
    onUpgrade: () -> Unit = {},
    onCopyConversationText: (String) -> Unit = onCopyMessageText,
    onShareConversationPdf: suspend (Conversation) -> Result<String?> = { Result.success(null) },
    onClearMemory: () -> Unit = {},
    onOpenKnowledgeBase: () -> Unit = {},
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Uses the first configured locale, falling back to the JVM default; it picks the language of
    // the template text put in the draft.
    val locale = context.resources.configuration.locales[0] ?: Locale.getDefault()
    // Draft, reply target, attachments, composer status and search query are keyed on
    // conversation.id, so opening another conversation clears them. The menu and overlay flags
    // below are not keyed and carry over.
    var draft by remember(conversation.id) { mutableStateOf("") }
    var replyTo by remember(conversation.id) { mutableStateOf<Message?>(null) }
    val attachments = remember(conversation.id) { mutableStateListOf<ComposerPendingAttachment>() }
    var composerStatus by remember(conversation.id) { mutableStateOf<String?>(null) }
    var showAttachMenu by remember { mutableStateOf(false) }
    var showVoiceOverlay by remember { mutableStateOf(false) }
    var showTemplatePicker by remember { mutableStateOf(false) }
    var showTodos by remember { mutableStateOf(false) }
    var messageMenuFor by remember { mutableStateOf<String?>(null) }
    // These four are kept as MutableState objects rather than delegated properties because they
    // are passed to ChatOverflowMenuContent, which can change them.
    val showConversationMenu = remember { mutableStateOf(false) }
    val showConversationSearch = remember { mutableStateOf(false) }
    val showKnowledgeBase = remember { mutableStateOf(false) }
    val headerExpandedCanvas = remember { mutableStateOf<String?>(null) }
    var searchQuery by remember(conversation.id) { mutableStateOf("") }

    // When search is open with a non-blank query, only messages whose textContent contains it,
    // ignoring case, are kept. For example, "api" matches "API key". A blank query keeps every
    // non-system message.
    val messages = conversation.sortedMessages.filter { message ->
        message.role != MessageRole.SYSTEM &&
            (!showConversationSearch.value || searchQuery.isBlank() || message.textContent.contains(searchQuery, ignoreCase = true))
    }
    // Tool results name no tool; the call with the same id does.
    val toolNames = conversation.messages.flatMap { it.toolCalls }.associate { it.id to it.name }
    // A call whose id is in this set has a result and is no longer shown as executing.
    val answeredCallIds = conversation.messages.flatMap { it.contentBlocks }
        .filterIsInstance<MessageContentBlock.ToolResult>().map { it.id }.toSet()
    val listState = rememberLazyListState()

    // Runs again whenever the message count or streamed text length changes, and jumps to the last
    // item. With 5 messages while streaming, the target is index 5, the streaming item. With no
    // messages and no stream, last is -1 and nothing scrolls.
    LaunchedEffect(messages.size, runState?.streamText?.length) {
        val last = messages.size + (if (runState?.isStreaming == true) 1 else 0) - 1
        if (last >= 0) listState.scrollToItem(last)
    }
    // Indexes the filtered list, whose positions match the LazyColumn items. The request is
    // consumed even when the message is not found, so it is not retried.
    LaunchedEffect(focusedMessageId) {
        val target = focusedMessageId ?: return@LaunchedEffect
        val index = messages.indexOfFirst { it.id == target }
        if (index >= 0) listState.scrollToItem(index)
        onFocusedMessageConsumed(target)
    }
    // The overflow menu sets this flag; the effect resets it before calling onOpenKnowledgeBase,
    // so each tap opens it once.
    LaunchedEffect(showKnowledgeBase.value) {
        if (showKnowledgeBase.value) {
            showKnowledgeBase.value = false
            onOpenKnowledgeBase()
        }
    }

    // Unknown command ids do nothing, and "memory" without an argument sends nothing. "model"
    // passes its argument as is, null included.
    fun runSlashCommand(command: ParsedChatSlashCommand) {
        when (command.commandId) {
            "new" -> onNewSession()
            "clear" -> onClearConversationMessages(conversation.id)
            "tools" -> onToggleIntermediateSteps()
            "settings" -> onOpenSettings()
            "export" -> onShareConversationText(conversation.exportAsText())
            "model" -> onSetConversationModelOverride(conversation.id, command.argument)
            "memory" -> command.argument?.let { onSend("Search your memory for: $it") }
        }
    }

    // Empty input does nothing. Text is parsed as a slash command only when there are no
    // attachments. Draft, reply, attachments and status are cleared afterwards in every case, a
    // command included.
    fun send() {
        val text = draft.trim()
        val blocks = attachments.map { it.block }
        if (text.isEmpty() && blocks.isEmpty()) return
        val command = if (blocks.isEmpty()) ChatSlashCommandRegistry.parse(text) else null
        val replyId = replyTo?.id
        when {
            command != null -> runSlashCommand(command)
            blocks.isEmpty() && replyId == null -> onSend(text)
            // replyId cannot be null here, because the previous branch took the null case.
            blocks.isEmpty() -> onSendWithReply(text, replyId!!)
            else -> {
                // The typed text becomes a leading Text block ahead of the attachments, so "look"
                // with two images sends [Text("look"), image, image].
                val content = (if (text.isNotEmpty()) listOf(MessageContentBlock.Text(text)) else emptyList()) + blocks
                if (replyId == null) onSendContentBlocks(content) else onSendContentBlocksWithReply(content, replyId)
            }
        }
        draft = ""
        replyTo = null
        attachments.clear()
        composerStatus = null
    }

    // On success the blocks are appended as pending attachments and any old status is cleared,
    // even for an empty list. On failure the given string resource is shown and the exception is
    // ignored.
    fun attach(result: Result<List<MessageContentBlock>>, failure: Int) {
        result.onSuccess { blocks -> attachments.addAll(blocks.map { ComposerPendingAttachment(block = it) }); composerStatus = null }
            .onFailure { composerStatus = context.getString(failure) }
    }

    Column(modifier = modifier.fillMaxSize().testTag("chat-screen")) {
        // Header
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button and the parent subtitle appear only for a conversation that has a
            // parent title.
            if (parentConversationTitle != null) {
                IconButton(onClick = onBackToParent, modifier = Modifier.testTag("chat-back-to-parent")) {
                    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = stringResource(R.string.msg_back_to_parent))
                }
            }
            Column(Modifier.weight(1f).padding(start = 8.dp)) {
                Text(conversation.displayTitle, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (parentConversationTitle != null) {
                    Text(
                        "${stringResource(R.string.msg_back_to_parent)}: $parentConversationTitle",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                // The run status line is shown only while a run is streaming.
                runState?.takeIf { it.isStreaming }?.let {
                    Text(it.status, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            if (todoItems.isNotEmpty()) {
                IconButton(onClick = { showTodos = true }, modifier = Modifier.testTag("chat-todos")) {
                    Icon(Icons.Rounded.Checklist, contentDescription = "Task Progress")
                }
            }
            IconButton(onClick = onOpenSettings, modifier = Modifier.testTag("chat-settings")) {
                Icon(Icons.Rounded.Tune, contentDescription = stringResource(R.string.chat_settings))
            }
            IconButton(onClick = onNewSession, modifier = Modifier.testTag("chat-new")) {
                Icon(Icons.Rounded.Edit, contentDescription = stringResource(R.string.sidebar_create))
            }
            Box {
                IconButton(onClick = { showConversationMenu.value = true }, modifier = Modifier.testTag("chat-overflow")) {
                    Icon(Icons.Rounded.MoreVert, contentDescription = "More actions")
                }
                DropdownMenu(expanded = showConversationMenu.value, onDismissRequest = { showConversationMenu.value = false }) {
                    // ChatOverflowMenuContent returns a value that is invoked with the menu's
                    // scope, so its items are placed inside this DropdownMenu.
                    ChatOverflowMenuContent(
                        showConversationSearch, showConversationMenu, showKnowledgeBase, conversation,
                        onCopyConversationText, onShareConversationText, scope, onShareConversationPdf, onClearMemory,
                        headerExpandedCanvas,
                    )(this)
                }
            }
        }
        // Closing the search also clears the query, which brings back the full message list.
        if (showConversationSearch.value) {
            OutlinedTextField(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp).testTag("chat-search"),
                placeholder = { Text(stringResource(R.string.sidebar_search_messages)) },
                singleLine = true,
                trailingIcon = {
                    IconButton(onClick = { showConversationSearch.value = false; searchQuery = "" }) {
                        Icon(Icons.Rounded.Close, contentDescription = null)
                    }
                },
            )
        }

        // Messages, or the template hero on an empty chat
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The template hero is shown only when nothing is listed, nothing streams and search
            // is closed. A search with no matches shows an empty list instead. Using a suggestion
            // replaces the draft with the template text in the current locale.
            if (messages.isEmpty() && runState?.isStreaming != true && !showConversationSearch.value) {
                Column(Modifier.fillMaxSize().padding(16.dp)) {
                    EmptyChatTemplateHero(
                        suggestions = ConversationTemplateCatalog.templates.take(4),
                        onUseTemplate = { draft = it.template(locale) },
                        onOpenPicker = { showTemplatePicker = true },
                    )
                }
            } else {
                LazyColumn(
                    state = listState,
                    modifier = Modifier.fillMaxSize().testTag("chat-messages"),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(12.dp),
                ) {
                    // Rows are keyed by message id. Reply targets are looked up in all messages,
                    // so replies to hidden or filtered-out messages still show their quote.
                    items(messages, key = { it.id }) { message ->
                        Box {
                            // A long press records this message's id. Because messageMenuFor holds
                            // a single id, at most one message menu is open at a time.
                            MessageView(
                                message = message,
                                replyTarget = message.replyToId?.let { id -> conversation.messages.firstOrNull { it.id == id } },
                                showIntermediateSteps = defaultIntermediateStepsEnabled,
                                toolNames = toolNames,
                                answeredCallIds = answeredCallIds,
                                isStreaming = runState?.isStreaming == true,
                                onShareAttachment = { onShareMessageAttachment(it) },
                                modifier = Modifier.combinedClickable(onClick = {}, onLongClick = { messageMenuFor = message.id }),
                            )
                            DropdownMenu(expanded = messageMenuFor == message.id, onDismissRequest = { messageMenuFor = null }) {
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.chat_reply)) },
                                    onClick = { replyTo = message; messageMenuFor = null },
                                    modifier = Modifier.testTag("message-reply"),
                                )
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.chat_copy_text)) },
                                    onClick = { onCopyMessageText(message.textContent); messageMenuFor = null },
                                    modifier = Modifier.testTag("message-copy"),
                                )
                                DropdownMenuItem(
                                    text = { Text(stringResource(R.string.chat_branch)) },
                                    onClick = { onBranchFromMessage(message.id); messageMenuFor = null },
                                    modifier = Modifier.testTag("message-branch"),
                                )
                            }
                        }
                    }
                    // The streaming item comes after every message and is counted in the
                    // auto-scroll index above.
                    if (runState?.isStreaming == true) {
                        item(key = "streaming") { StreamingText(runState.streamText, Modifier.testTag("chat-streaming")) }
                    }
                }
            }
        }
        runState?.error?.let {
            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(horizontal = 16.dp))
        }
        // The usage card is always placed and receives usage as is, null included.
        UsageStatsCard(usage = usage, warning = usageWarning, onUpgrade = onUpgrade, modifier = Modifier.padding(horizontal = 12.dp))

        // Composer
        Column(Modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            replyTo?.let { target ->
                Row(
                    Modifier.fillMaxWidth().background(AgentTokens.surfaceCard, RoundedCornerShape(AgentTokens.radiusMd)).padding(8.dp)
                        .testTag("composer-reply"),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        "${stringResource(R.string.chat_reply)}: ${target.textContent}",
                        modifier = Modifier.weight(1f),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // Dismissing the reply preview only clears the target; the draft is kept.
                    IconButton(onClick = { replyTo = null }) { Icon(Icons.Rounded.Close, contentDescription = null) }
                }
            }
            attachments.forEach { pending ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("composer-attachment")) {
                    Text(attachmentLabel(pending.block), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    IconButton(onClick = { attachments.remove(pending) }) { Icon(Icons.Rounded.Close, contentDescription = null) }
                }
            }
            composerStatus?.let { Text(it, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error) }
            // The command palette follows the draft only until it contains a space. For example,
            // "/mo" lists matches, while "/model x" hides the list so the argument can be typed.
            val palette = ChatSlashCommandRegistry.filter(draft).takeIf { !draft.contains(' ') }.orEmpty()
            palette.forEach { command ->
                Row(
                    Modifier.fillMaxWidth()
                        .clickable {
                            // A command that takes an argument fills the draft with its label and
                            // a space, which hides the palette. Others run at once and clear the
                            // draft, leaving the reply target and attachments in place.
                            if (command.argumentPlaceholder != null) draft = command.label + " "
                            else { draft = ""; runSlashCommand(ParsedChatSlashCommand(command.id)) }
                        }
                        .padding(vertical = 6.dp)
                        .testTag("slash-command-${command.id}"),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(command.label, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.SemiBold)
                    Text(command.description, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box {
                    IconButton(onClick = { showAttachMenu = true }, modifier = Modifier.testTag("composer-attach")) {
                        Icon(Icons.Rounded.AddCircleOutline, contentDescription = stringResource(R.string.chat_attach))
                    }
                    // Each item closes the menu first, then awaits its picker in a coroutine. The
                    // camera and library paths return one image, which is wrapped in a list for
                    // attach.
                    DropdownMenu(expanded = showAttachMenu, onDismissRequest = { showAttachMenu = false }) {
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_camera)) },
                            onClick = {
                                showAttachMenu = false
                                scope.launch { attach(onCaptureImage(true).map { listOf(it) }, R.string.composer_status_camera_failed) }
                            },
                            modifier = Modifier.testTag("composer-attach-camera"),
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_photo_library)) },
                            onClick = {
                                showAttachMenu = false
                                scope.launch { attach(onCaptureImage(false).map { listOf(it) }, R.string.composer_status_photo_picker_failed) }
                            },
                            modifier = Modifier.testTag("composer-attach-photo"),
                        )
                        DropdownMenuItem(
                            text = { Text(stringResource(R.string.chat_file)) },
                            onClick = {
                                showAttachMenu = false
                                scope.launch { attach(onImportFiles(), R.string.composer_status_file_import_failed) }
                            },
                            modifier = Modifier.testTag("composer-attach-file"),
                        )
                    }
                }
                // The input grows with its content up to 160dp tall.
                OutlinedTextField(
                    value = draft,
                    onValueChange = { draft = it },
                    modifier = Modifier.weight(1f).heightIn(max = 160.dp).testTag("chat-input"),
                    placeholder = { Text(stringResource(R.string.chat_placeholder)) },
                    shape = RoundedCornerShape(AgentTokens.radiusCard),
                )
                IconButton(onClick = { showVoiceOverlay = true }, modifier = Modifier.testTag("composer-voice")) {
                    Icon(Icons.Rounded.Mic, contentDescription = stringResource(R.string.chat_voice))
                }
                // A whitespace-only draft with no attachments leaves Send disabled, matching
                // send(), which trims the text.
                IconButton(
                    onClick = { send() },
                    enabled = draft.isNotBlank() || attachments.isNotEmpty(),
                    modifier = Modifier.testTag("chat-send"),
                ) {
                    Icon(Icons.AutoMirrored.Rounded.Send, contentDescription = stringResource(R.string.chat_send))
                }
            }
        }
    }

    // Using a capture adds its audio as a pending attachment. Its suggested text fills the draft
    // only when the draft is blank. Its statusMessage replaces the composer status, and a null
    // message clears it.
    if (showVoiceOverlay) {
        VoiceOverlay(
            onStartVoiceInput = onStartVoiceInput,
            onStopVoiceInput = onStopVoiceInput,
            onCancelVoiceInput = onCancelVoiceInput,
            onUseCapture = { capture ->
                attachments.add(ComposerPendingAttachment(block = capture.audio))
                if (draft.isBlank()) capture.suggestedText?.let { draft = it }
                composerStatus = capture.statusMessage
                showVoiceOverlay = false
            },
            onDismiss = { showVoiceOverlay = false },
        )
    }
    // Choosing a template replaces the whole draft and closes the picker.
    if (showTemplatePicker) {
        ConversationTemplatePickerDialog(
            onDismiss = { showTemplatePicker = false },
            onSelect = { draft = it.template(locale); showTemplatePicker = false },
        )
    }
    if (showTodos) {
        TodoProgressSheet(items = todoItems, onDismiss = { showTodos = false })
    }
    // The overflow menu sets headerExpandedCanvas to a canvas string, which opens this dialog;
    // both buttons set it back to null.
    headerExpandedCanvas.value?.let { canvas ->
        AlertDialog(
            onDismissRequest = { headerExpandedCanvas.value = null },
            confirmButton = { TextButton(onClick = { headerExpandedCanvas.value = null }) { Text(stringResource(R.string.done)) } },
            text = { A2UiCanvas(canvas, Modifier.verticalScroll(rememberScrollState())) },
        )
    }
}

/**
 * Path-based blocks show only the last path segment, so "/data/x/photo.jpg" shows "photo.jpg".
 * Inline images show their MIME type, and text shows in full.
 */
private fun attachmentLabel(block: MessageContentBlock): String = when (block) {
    is MessageContentBlock.ImagePath -> block.path.substringAfterLast('/')
    is MessageContentBlock.Image -> block.mimeType
    is MessageContentBlock.Audio -> block.path.substringAfterLast('/')
    is MessageContentBlock.Video -> block.path.substringAfterLast('/')
    is MessageContentBlock.File -> block.name
    is MessageContentBlock.Text -> block.text
    is MessageContentBlock.Canvas -> "canvas"
    is MessageContentBlock.ToolCall -> block.name
    is MessageContentBlock.ToolResult -> block.id
}

/** One message: text bubble, media, and (when shown) its tool calls and results. */
@Composable
private fun MessageView(
    message: Message,
    replyTarget: Message?,
    showIntermediateSteps: Boolean,
    toolNames: Map<String, String>,
    answeredCallIds: Set<String>,
    isStreaming: Boolean,
    onShareAttachment: (MessageContentBlock) -> Unit,
    modifier: Modifier = Modifier,
) {
    // User messages align to the end edge and use the accent bubble colour; every other role
    // aligns to the start.
    val isUser = message.role == MessageRole.USER
    // Images and videos go to the grid, while audio, files and canvases go in rows. Text and tool
    // blocks belong to neither group.
    val media = message.contentBlocks.filter { it is MessageContentBlock.ImagePath || it is MessageContentBlock.Image || it is MessageContentBlock.Video }
    val rows = message.contentBlocks.filter { it is MessageContentBlock.Audio || it is MessageContentBlock.File || it is MessageContentBlock.Canvas }
    Column(
        modifier = modifier.fillMaxWidth().testTag("chat-message-${message.id}"),
        horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        replyTarget?.let {
            Text(
                "↪ ${it.textContent}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // No bubble is drawn for blank text, so a message made only of attachments shows just its
        // media. Bubbles are capped at 300dp wide.
        if (message.textContent.isNotBlank()) {
            Text(
                message.textContent,
                modifier = Modifier
                    .widthIn(max = 300.dp)
                    .background(
                        if (isUser) AgentTokens.accentStart else AgentTokens.surfaceBubbleAssistant,
                        RoundedCornerShape(Radius.bubble),
                    )
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        if (media.isNotEmpty()) {
            MediaAttachmentGrid(isFromUser = isUser, columns = 2, maxVisible = 4, blocks = media, onOpen = onShareAttachment, footer = {})
        }
        rows.forEach { MediaAttachmentRow(it, onShareAttachment) }
        // A call shows as executing only while a run streams and no result with its id exists
        // anywhere in the conversation. A result whose call is unknown is labelled "tool".
        if (showIntermediateSteps) {
            message.contentBlocks.forEach { block ->
                when (block) {
                    is MessageContentBlock.ToolCall ->
                        ToolCallView(block.name, block.arguments, isExecuting = isStreaming && block.id !in answeredCallIds)
                    is MessageContentBlock.ToolResult ->
                        ToolResultView(toolNames[block.id] ?: "tool", block.content, block.isError)
                    else -> Unit
                }
            }
        }
    }
}
