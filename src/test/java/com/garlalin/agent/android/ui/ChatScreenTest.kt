package com.garlalin.agent.android.ui

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.garlalin.agent.android.TestHostActivity
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.ui.theme.AgentTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<TestHostActivity>()

    @Test
    fun showsMessagesWithToolCallAndResultAndSendsOnlyNonEmptyText() {
        val conversation = Conversation(
            title = "Math",
            messages = listOf(
                textMessage(MessageRole.USER, "What is 2+2?"),
                Message(role = MessageRole.ASSISTANT, contentBlocks = listOf(MessageContentBlock.ToolCall("c1", "calculator", """{"expression":"2+2"}"""))),
                Message(role = MessageRole.TOOL, contentBlocks = listOf(MessageContentBlock.ToolResult("c1", "Result: 4", false))),
                textMessage(MessageRole.ASSISTANT, "The answer is 4."),
            ).mapIndexed { i, m -> m.copy(createdAt = m.createdAt.plusSeconds(i.toLong())) },
        )
        val sent = mutableListOf<String>()
        compose.setContent {
            AgentTheme {
                ChatScreen(
                    conversation = conversation, runState = null, availableModels = emptyList(),
                    defaultIntermediateStepsEnabled = true, parentConversationTitle = null, onBackToParent = {},
                    onNewSession = {}, focusedMessageId = null, onFocusedMessageConsumed = {}, onBranchFromMessage = {},
                    onClearConversationMessages = {}, onOpenSettings = {}, onToggleIntermediateSteps = {},
                    onSetConversationModelOverride = { _, _ -> }, onShareConversationText = {}, onCopyMessageText = {},
                    onShareMessageAttachment = { false }, onSend = { sent += it }, onSendWithReply = { _, _ -> },
                    onSendContentBlocks = {}, onSendContentBlocksWithReply = { _, _ -> },
                    onCaptureImage = { Result.failure(IllegalStateException()) }, onImportFiles = { Result.success(emptyList()) },
                    onStartVoiceInput = { Result.failure(IllegalStateException()) },
                    onStopVoiceInput = { Result.failure(IllegalStateException()) }, onCancelVoiceInput = { Result.success(Unit) },
                )
            }
        }

        compose.onNodeWithText("What is 2+2?").assertExists()
        compose.onNodeWithText("The answer is 4.").assertExists()
        assertEquals(2, compose.onAllNodesWithText("calculator").fetchSemanticsNodes().size) // the call and its result
        compose.onNodeWithText("Result: 4").assertExists()
        compose.onNodeWithText("Success").assertExists()

        compose.onNodeWithTag("chat-input").performTextInput("Hello agent")
        compose.onNodeWithTag("chat-send").performClick()
        assertEquals(listOf("Hello agent"), sent)

        compose.onNodeWithTag("chat-input").performTextReplacement("   ")
        compose.onNodeWithTag("chat-send").assertIsNotEnabled().performClick()
        assertEquals(listOf("Hello agent"), sent)
    }
}
