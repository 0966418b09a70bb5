/*
 * Drives MainActivity through the navigation drawer to manage and search chats, then uses a chat's
 * reply and branch actions, checking each result against the repository in AppEnvironment. Every
 * test first calls twoChats to reset storage to a known pair of conversations, then launches the
 * activity and clicks nodes by test tag. drawerMenu wraps the open, long-press and pick-action
 * sequence used for per-chat actions. The UI writes to the repository asynchronously, so waitFor
 * polls a repository condition before the test asserts on it.
 */
package com.garlalin.agent.android

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import com.garlalin.agent.android.runtime.AppEnvironment
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment

/** The drawer (chats: manage and search) and the chat's reply and branch, through MainActivity. */
class ChatDrawerTest : AppUiTest() {
    /**
     * A getter rather than a stored property, so each access returns the repository AppEnvironment
     * holds when it is read, not the one present when the test instance was built.
     */
    private val repository get() = AppEnvironment.repository
    /**
     * Built once per test instance; its id later locates the message row and the search hit, so
     * the stored conversation must hold this same message object's id.
     */
    private val question = textMessage(MessageRole.USER, "buy oat milk")
    private val answer = textMessage(MessageRole.ASSISTANT, "noted the oat milk")

    /** An earlier run with two chats: groceries (a question and its answer) and an empty trip chat. */
    private fun twoChats(): Pair<Conversation, Conversation> {
        setUpEarlier()
        return runBlocking {
            // Removes every conversation already stored, so when this returns the drawer lists
            // just the two chats created below and the row assertions are not disturbed by
            // leftovers.
            repository.snapshotConversations().forEach { repository.deleteConversation(it.id) }
            // The answer is stamped one second after the question, giving the two messages a
            // defined createdAt order: question at T, answer at T+1s.
            repository.createConversation(Conversation(title = "Groceries", messages = listOf(question, answer.copy(createdAt = question.createdAt.plusSeconds(1))))) to
                repository.createConversation(Conversation(title = "Trip plans"))
        }
    }

    /**
     * The row can only be long-pressed once the drawer is open, and the menu item exists only
     * after the long press; action "pin" ends by clicking the node tagged drawer-pin.
     */
    private fun drawerMenu(conversationId: String, action: String) {
        compose.onNodeWithTag("app-drawer").performClick()
        compose.onNodeWithTag("drawer-conversation-$conversationId").performTouchInput { longClick() }
        compose.onNodeWithTag("drawer-$action").performClick()
    }

    /**
     * Polls check until it returns true, and fails the test if that has not happened within 15,000
     * ms.
     */
    private fun waitFor(check: () -> Boolean) = compose.waitUntil(15_000, check)

    @Test
    fun drawerCreatesSelectsRenamesPinsFilesAndDeletesChats() {
        val (groceries, trip) = twoChats()
        // Ids taken before the click, so the new chat is recognized as any id missing from this
        // set, whatever id it is given.
        val before = repository.snapshotConversations().map { it.id }.toSet()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-drawer").performClick()
            compose.onNodeWithTag("drawer-new-chat").performClick()
            waitFor { repository.snapshotConversations().any { it.id !in before } }

            compose.onNodeWithTag("app-drawer").performClick()
            compose.onNodeWithTag("drawer-conversation-${groceries.id}").performClick()
            // Seeing the answer's text confirms that clicking the row opened that conversation's
            // messages.
            waitForText("noted the oat milk")

            drawerMenu(groceries.id, "rename")
            compose.onNodeWithTag("drawer-rename-input").performTextReplacement("Shopping")
            compose.onNodeWithTag("drawer-rename-save").performClick()
            drawerMenu(groceries.id, "pin")
            // A folder may be named like the section of unfiled chats (the new chat) shown beside it.
            drawerMenu(trip.id, "move-folder")
            compose.onNodeWithTag("drawer-folder-input").performTextReplacement("Chats")
            compose.onNodeWithTag("drawer-folder-save").performClick()
            // The rename and pin are read only after this wait, which also gives those earlier
            // actions time to reach the repository.
            waitFor { repository.getConversation(trip.id)?.folder == "Chats" }
            val renamed = repository.getConversation(groceries.id)!!
            assertEquals("Shopping" to true, renamed.title to renamed.isPinned)
            // The folder name is also recorded in the settings' chatFolders list, separately from
            // the conversation's own folder field.
            assertTrue("Chats" in AppEnvironment.settingsStore.snapshot().chatFolders)

            drawerMenu(trip.id, "delete")
            // Deletion needs this confirm click; the chat is gone only once getConversation
            // returns null for its id.
            compose.onNodeWithTag("drawer-delete-confirm").performClick()
            waitFor { repository.getConversation(trip.id) == null }
        }
    }

    @Test
    fun drawerSearchFindsChatsAndOpensAMessageHit() {
        val (groceries, trip) = twoChats()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-drawer").performClick()
            // Neither title contains "oat", so keeping the groceries row and dropping the trip row
            // shows the chat filter also matches message text.
            compose.onNodeWithTag("drawer-search").performTextReplacement("oat")
            compose.onNodeWithTag("drawer-conversation-${groceries.id}").assertExists()
            compose.onNodeWithTag("drawer-conversation-${trip.id}").assertDoesNotExist()

            // In the messages scope each hit is its own node keyed by message id; clicking the
            // question's hit must open its chat with that text shown.
            compose.onNodeWithTag("drawer-scope-messages").performClick()
            compose.onNodeWithTag("drawer-message-result-${question.id}").performClick()
            waitForText("buy oat milk")
        }
        // A conversation link opens that chat on a cold start (not the one a start selects anyway).
        val target = repository.snapshotConversations().last()
        // The conversation id travels as the id query parameter of the link.
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("spectrion://conversation?id=${target.id}"))
            .setClass(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        ActivityScenario.launch<MainActivity>(link).use {
            // The chat's display title being shown is what proves the link picked that
            // conversation.
            waitForText(target.displayTitle)
        }
    }

    @Test
    fun replyCarriesItsTargetAndABranchGoesBackToItsParent() {
        val (groceries, _) = twoChats()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("app-drawer").performClick()
            compose.onNodeWithTag("drawer-conversation-${groceries.id}").performClick()
            // A long press on the answer's row opens the message actions that include reply.
            compose.onNodeWithTag("chat-message-${answer.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("message-reply").performClick()
            // The composer shows the reply target before anything is sent.
            compose.onNodeWithTag("composer-reply").assertExists()
            send("and bread")
            // The sent message shows its target as the "↪" mark followed by the quoted answer
            // text.
            waitForText("↪ noted the oat milk")
            val reply = repository.getConversation(groceries.id)!!.messages.first { it.textContent == "and bread" }
            // The stored message keeps the answer's id in replyToId, not a copy of its text.
            assertEquals(answer.id, reply.replyToId)

            compose.onNodeWithTag("chat-message-${question.id}").performTouchInput { longClick() }
            compose.onNodeWithTag("message-branch").performClick()
            // Branching from the question creates a new conversation whose parentConversationId is
            // the groceries chat.
            waitFor { repository.snapshotConversations().any { it.parentConversationId == groceries.id } }
            compose.onNodeWithTag("chat-back-to-parent").performClick()
            // Back on the parent, the earlier reply "and bread" is visible again.
            waitForText("and bread")
        }
    }
}
