/*
 * Checks SQLiteConversationRepository: snapshot order with pinned conversations first, message
 * search that combines an FTS index with a LIKE scan, deletion, and reopening the same database
 * file. A second test seeds a fresh database from a legacy file written by
 * JsonFileConversationRepository and checks that the import happens only once. In both tests
 * initialConversations is ignored whenever the database or the legacy file already holds
 * conversations. Robolectric supplies the Android SQLite classes.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.model.MessageContentBlock
import com.garlalin.agent.android.core.model.MessageRole
import com.garlalin.agent.android.core.model.textMessage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConversationRepositoryTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun sqliteRepositoryKeepsConversationsAndFindsMessagesThroughItsFtsIndex() = runBlocking {
        val databaseFile = folder.root.resolve("data/conversations.db")
        // The data/ folder does not exist yet, and opening the repository there must still
        // succeed.
        val repository = SQLiteConversationRepository(databaseFile)
        val trip = repository.createConversation(Conversation(title = "Trip"))
        repository.appendMessage(trip.id, textMessage(MessageRole.USER, "Book a train to Lisbon on Friday"))
        val other = repository.createConversation(Conversation(title = "Other"))
        repository.upsertConversation(other.copy(title = "Pinned", isPinned = true))
        // 'Pinned' sorts before 'Trip' although it was created later, so pinning outranks creation
        // order.
        assertEquals(listOf("Pinned", "Trip"), repository.snapshotConversations().map { it.title })

        // Word prefixes that are not next to each other match only through the FTS index; a part
        // inside a word only through the LIKE scan.
        val hit = repository.searchMessages("train lisb").single()
        assertEquals(trip.id, hit.conversationId)
        assertEquals("Book a train to Lisbon on Friday", hit.snippet)
        assertEquals(trip.id, repository.searchMessages("isbo").single().conversationId)

        repository.deleteConversation(other.id)
        repository.close()
        // initialConversations is not inserted because the database already holds a conversation.
        val reopened = SQLiteConversationRepository(databaseFile, initialConversations = listOf(Conversation(title = "Welcome")))
        assertEquals(listOf("Trip"), reopened.snapshotConversations().map { it.title })
        // The reloaded message's textContent equals the appended text, so message content survives
        // the close and reopen.
        assertEquals("Book a train to Lisbon on Friday", reopened.getConversation(trip.id)!!.messages.single().textContent)
        assertEquals(emptyList<Any>(), reopened.searchMessages("Pinned"))
        reopened.close()
    }

    @Test
    fun legacyJsonFileSeedsTheDatabaseOnceThroughTheStorageCodec() = runBlocking {
        val legacyFile = folder.root.resolve("data/conversations.json")
        // The legacy record mixes text, tool-call and file blocks with a token count, folder and
        // skill names. Seeding has to carry every field for the equality checks below to hold.
        val legacy = JsonFileConversationRepository(legacyFile).createConversation(
            Conversation(
                title = "Old chat",
                folder = "Work",
                enabledSkillNames = listOf("writer"),
                messages = listOf(
                    Message(
                        role = MessageRole.ASSISTANT,
                        contentBlocks = listOf(
                            MessageContentBlock.Text("Here is the file"),
                            MessageContentBlock.ToolCall("call-1", "file_manager", "{\"path\":\"a.txt\"}"),
                            MessageContentBlock.File("a.txt", "uploads/a.txt", 3),
                        ),
                        tokenCount = 12,
                    ),
                ),
            ),
        )
        // A second JSON repository reads back an equal conversation, so the legacy file itself
        // round-trips before the database reads it.
        assertEquals(listOf(legacy), JsonFileConversationRepository(legacyFile).snapshotConversations())

        val databaseFile = folder.root.resolve("data/conversations.db")
        val welcome = listOf(Conversation(title = "Welcome"))
        // The database is new and a legacy file exists, so the database is filled from the legacy
        // file and the welcome conversation is not added.
        val seeded = SQLiteConversationRepository(databaseFile, legacyJsonFile = legacyFile, initialConversations = welcome)
        assertEquals(listOf(legacy), seeded.snapshotConversations())
        seeded.createConversation(Conversation(title = "New"))
        seeded.close()

        val reopened = SQLiteConversationRepository(databaseFile, legacyJsonFile = legacyFile, initialConversations = welcome)
        // Two conversations, the legacy one and 'New', show that the legacy file was not imported
        // again on reopen and that welcome was not added.
        assertEquals(2, reopened.snapshotConversations().size)
        assertTrue(reopened.snapshotConversations().any { it == legacy })
        reopened.close()
    }
}
