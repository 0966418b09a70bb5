/*
 * Renders the entries of the chat's "More actions" dropdown, in a fixed order, from state flags,
 * the active conversation and callbacks supplied by the caller. Clicks write to the caller's
 * MutableState objects: they open the search panel or the knowledge base, or set the expanded
 * canvas. Other clicks hand exported conversation text to the copy or share callbacks, or start
 * PDF sharing in the given coroutine scope. Each click handler is wrapped in remember, keyed on
 * what it captures, so it is rebuilt only when one of those inputs changes.
 */
package com.garlalin.agent.android.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.exportAsMarkdown
import com.garlalin.agent.android.core.model.exportAsText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Items of the "More actions" dropdown in the main chat shell. Every item
 * closes the menu after running its action.
 */
internal class ChatOverflowMenuContent(
    private val showConversationSearch: MutableState<Boolean>,
    private val showConversationMenu: MutableState<Boolean>,
    private val showKnowledgeBase: MutableState<Boolean>,
    private val activeConversation: Conversation,
    private val onCopyConversationText: (String) -> Unit,
    private val onShareConversationText: (String) -> Unit,
    private val scope: CoroutineScope,
    private val onShareConversationPdf:
        suspend (Conversation) -> Result<String?>,
    private val onClearMemory: () -> Unit,
    private val headerExpandedCanvas: MutableState<String?>
) {

    /**
     * Being an invoke operator, an instance can be called like a composable function inside the
     * dropdown's content block.
     */
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
            // Opens the search panel and closes the menu in one click, keyed on both state holders
            // so a new holder yields a fresh lambda.
            val onSearch = remember(showConversationSearch, showConversationMenu) { { showConversationSearch.value = true; showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Search messages") },
                onClick = onSearch,
                modifier = Modifier.testTag("chat-overflow-search-messages")
            )
            val onOpenKb = remember(showKnowledgeBase, showConversationMenu) { { showKnowledgeBase.value = true; showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Open knowledge base") },
                onClick = onOpenKb,
                modifier = Modifier.testTag("chat-overflow-open-kb")
            )
            // The safe call makes this null both when there is no latest render surface request
            // and when that request has no canvasJson, and in either case the canvas entry is left
            // out.
            val openableCanvasJson = latestRenderSurfaceRequest(activeConversation)?.canvasJson
            // canvasJson is part of the remember key, so a newer canvas replaces the captured
            // string instead of reopening a stale one.
            openableCanvasJson?.let { canvasJson ->
                val onOpenCanvas = remember(headerExpandedCanvas, canvasJson, showConversationMenu) { { headerExpandedCanvas.value = canvasJson; showConversationMenu.value = false } }
                DropdownMenuItem(
                    text = { Text("Open canvas") },
                    onClick = onOpenCanvas,
                    modifier = Modifier.testTag("chat-overflow-open-canvas")
                )
            }
            // A local alias, so the conversation can serve as a remember key and be captured by
            // the export lambdas below.
            val conversation = activeConversation
            // Text and markdown copies go through the same callback and differ only in the export
            // function applied to the conversation.
            val onCopyText = remember(onCopyConversationText, conversation, showConversationMenu) { { onCopyConversationText(exportAsText(conversation)); showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Copy as text") },
                onClick = onCopyText,
                modifier = Modifier.testTag("chat-overflow-copy-text")
            )
            val onCopyMarkdown = remember(onCopyConversationText, conversation, showConversationMenu) { { onCopyConversationText(exportAsMarkdown(conversation)); showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Copy as markdown") },
                onClick = onCopyMarkdown,
                modifier = Modifier.testTag("chat-overflow-copy-markdown")
            )
            // The share entries mirror the copy entries but pass the export to
            // onShareConversationText.
            val onShareText = remember(onShareConversationText, conversation, showConversationMenu) { { onShareConversationText(exportAsText(conversation)); showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Share as text") },
                onClick = onShareText,
                modifier = Modifier.testTag("chat-overflow-share-text")
            )
            val onShareMarkdown = remember(onShareConversationText, conversation, showConversationMenu) { { onShareConversationText(exportAsMarkdown(conversation)); showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Share as markdown") },
                onClick = onShareMarkdown,
                modifier = Modifier.testTag("chat-overflow-share-markdown")
            )
            // PDF sharing is a suspend call, so the click launches it in the caller's scope and
            // returns without waiting for the job.
            val onSharePdf = remember(showConversationMenu, scope, onShareConversationPdf, conversation) {
                {
                    // The menu is dismissed before the launch, so it closes at once rather than
                    // after the PDF work finishes.
                    showConversationMenu.value = false
                    scope.launch { onShareConversationPdf(conversation) }
                    // launch returns a Job, and the explicit Unit gives the lambda the () -> Unit
                    // type that onClick expects.
                    Unit
                }
            }
            DropdownMenuItem(
                text = { Text("Share as PDF") },
                onClick = onSharePdf,
                modifier = Modifier.testTag("chat-overflow-share-pdf")
            )
            // The clear-memory callback runs before the menu is dismissed.
            val onClear = remember(onClearMemory, showConversationMenu) { { onClearMemory(); showConversationMenu.value = false } }
            DropdownMenuItem(
                text = { Text("Clear memory") },
                onClick = onClear,
                modifier = Modifier.testTag("chat-overflow-clear-memory")
            )
    }
}
