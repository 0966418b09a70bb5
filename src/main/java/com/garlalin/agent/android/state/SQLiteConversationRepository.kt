/*
 * Stores conversations in an on-device SQLite database and mirrors the full list in a state flow,
 * so reads never touch the database. Each conversation is kept as one encoded row plus one row per
 * message in a plain index table and one in a full-text table. Every write runs under a lock
 * inside one transaction, rewrites the conversation's message rows, and then reloads the whole
 * list into the flow. Search first tries the full-text table and falls back to a case-insensitive
 * substring match when that finds nothing.
 */
package com.garlalin.agent.android.state

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.runtime.ConversationMessageSearchResult
import com.garlalin.agent.android.core.runtime.ConversationRepository
import com.garlalin.agent.android.core.runtime.buildSearchSnippet
import java.io.File
import kotlin.io.use
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Construction order matters: the database field opens the file and creates the schema, then init
 * seeds an empty table, and only then is the flow filled from disk.
 */
class SQLiteConversationRepository(
    private val databaseFile: File,
    legacyJsonFile: File? = null,
    initialConversations: List<Conversation> = emptyList(),
) : ConversationRepository {
    private val database = openDatabase(databaseFile)
    private val mutableConversations = MutableStateFlow<List<Conversation>>(emptyList())

    init {
        seedIfNeeded(legacyJsonFile = legacyJsonFile, initialConversations = initialConversations)
        mutableConversations.value = loadAllConversations()
    }

    /**
     * These three readers serve the in-memory list from the last reload, so they cost no query and
     * see a write only after its reload has finished.
     */
    override fun observeConversations(): StateFlow<List<Conversation>> = mutableConversations.asStateFlow()

    override fun snapshotConversations(): List<Conversation> = mutableConversations.value

    override fun getConversation(id: String): Conversation? = mutableConversations.value.firstOrNull { it.id == id }

    /**
     * The lock serializes writers so that transactions and reloads never interleave; the block has
     * no suspension point inside it.
     */
    override suspend fun createConversation(seed: Conversation): Conversation = synchronized(this) {
        val normalized = normalizeConversation(seed)
        database.beginTransaction()
        try {
            persistConversation(database, normalized)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // Reloading the whole table rather than patching the list keeps the flow's contents and
        // order the same as what a fresh start would read.
        mutableConversations.value = loadAllConversations()
        normalized
    }

    override suspend fun upsertConversation(conversation: Conversation) = synchronized(this) {
        val normalized = normalizeConversation(conversation)
        database.beginTransaction()
        try {
            persistConversation(database, normalized)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        mutableConversations.value = loadAllConversations()
    }

    override suspend fun deleteConversation(id: String) = synchronized(this) {
        database.beginTransaction()
        try {
            // All three tables are cleared in one transaction, so a failure leaves no message rows
            // pointing at a missing conversation.
            database.delete(TABLE_MESSAGE_FTS, "conversation_id = ?", arrayOf(id))
            database.delete(TABLE_MESSAGES, "conversation_id = ?", arrayOf(id))
            database.delete(TABLE_CONVERSATIONS, "id = ?", arrayOf(id))
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        mutableConversations.value = loadAllConversations()
    }

    override suspend fun appendMessage(
        conversationId: String,
        message: Message,
    ) = synchronized(this) {
        // The current state is read from the flow, which under the lock matches the last committed
        // write; if the id is unknown, a new conversation is built with only id, messages and
        // updatedAt given.
        val current = getConversation(conversationId)
        val updated = (current?.copy(
            updatedAt = message.createdAt,
            messages = current.messages + message,
        ) ?: Conversation(
            id = conversationId,
            messages = listOf(message),
            updatedAt = message.createdAt,
        )).let(::normalizeConversation)
        database.beginTransaction()
        try {
            persistConversation(database, updated)
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        mutableConversations.value = loadAllConversations()
    }

    override fun searchMessages(query: String, limit: Int): List<ConversationMessageSearchResult> {
        val normalizedQuery = query.trim()
        if (normalizedQuery.isBlank()) return emptyList()
        // Out-of-range limits are clamped, so a limit of 0 becomes 1 and 500 becomes 200.
        val safeLimit = limit.coerceIn(1, 200)
        synchronized(this) {
            val ftsResult = searchMessagesWithFts(normalizedQuery, safeLimit)
            // The fallback catches matches that prefix terms miss: the query "ello" finds no token
            // starting with it in "hello world", but the pattern %ello% matches.
            if (ftsResult.isNotEmpty()) return ftsResult
            return searchMessagesWithLike(normalizedQuery, safeLimit)
        }
    }

    fun close() {
        // The isOpen check makes a second close call do nothing.
        if (database.isOpen) {
            database.close()
        }
    }

    private fun seedIfNeeded(
        legacyJsonFile: File?,
        initialConversations: List<Conversation>,
    ) {
        // Seeding happens only while the table is empty. A legacy file that exists wins over
        // initialConversations, even when it yields no conversations, in which case nothing is
        // seeded.
        if (conversationCount() > 0) return
        val seedConversations = when {
            legacyJsonFile != null && legacyJsonFile.exists() ->
                JsonFileConversationRepository(legacyJsonFile).snapshotConversations()
            else -> initialConversations
        }
        if (seedConversations.isEmpty()) return
        database.beginTransaction()
        try {
            seedConversations.forEach { conversation ->
                persistConversation(database, normalizeConversation(conversation))
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    private fun conversationCount(): Long = database.rawQuery(
        "SELECT COUNT(*) FROM $TABLE_CONVERSATIONS",
        null,
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getLong(0) else 0L
    }

    private fun loadAllConversations(): List<Conversation> {
        val conversations = mutableListOf<Conversation>()
        database.query(
            TABLE_CONVERSATIONS,
            arrayOf("conversation_json"),
            null,
            null,
            null,
            null,
            "is_pinned DESC, updated_at_ms DESC, created_at_ms DESC",
        ).use { cursor ->
            while (cursor.moveToNext()) {
                // A row whose blob decodes to null is skipped without error.
                ConversationStorageCodec.decodeConversationBlob(cursor.getString(0))?.let(conversations::add)
            }
        }
        // The returned order is whatever sortConversations produces; the SQL ORDER BY only sets
        // the order of its input.
        return ConversationStorageCodec.sortConversations(conversations)
    }

    private fun normalizeConversation(conversation: Conversation): Conversation {
        // updatedAt follows the newest message: messages at 10:00 and 10:05 with updatedAt 09:00
        // give 10:05. A stored updatedAt later than every message is lowered to match, and a
        // conversation without messages keeps its own value.
        val latestMessageAt = conversation.messages.maxOfOrNull { it.createdAt } ?: conversation.updatedAt
        return conversation.copy(updatedAt = latestMessageAt)
    }

    private fun persistConversation(
        database: SQLiteDatabase,
        conversation: Conversation,
    ) {
        val blob = ConversationStorageCodec.encodeConversationBlob(conversation)
        val values = ContentValues().apply {
            put("id", conversation.id)
            put("created_at_ms", conversation.createdAt.toEpochMilli())
            put("updated_at_ms", conversation.updatedAt.toEpochMilli())
            put("is_pinned", if (conversation.isPinned) 1 else 0)
            put("folder", conversation.folder)
            put("channel_config_id", conversation.channelConfigId)
            put("channel_sender_id", conversation.channelSenderId)
            put("parent_conversation_id", conversation.parentConversationId)
            put("display_title", conversation.displayTitle)
            put("preview", conversation.preview)
            put("conversation_json", blob)
        }
        // The id primary key with REPLACE turns this into an upsert of the conversation row.
        database.insertWithOnConflict(TABLE_CONVERSATIONS, null, values, SQLiteDatabase.CONFLICT_REPLACE)
        // Every save rewrites all message rows of the conversation, so a message removed from the
        // list also leaves the index. The fts4 table has no key, so without its delete each save
        // would add another copy of every row.
        database.delete(TABLE_MESSAGES, "conversation_id = ?", arrayOf(conversation.id))
        database.delete(TABLE_MESSAGE_FTS, "conversation_id = ?", arrayOf(conversation.id))
        conversation.sortedMessages.forEach { message ->
            val searchableText = ConversationStorageCodec.searchableText(message)
            val indexValues = ContentValues().apply {
                put("message_id", message.id)
                put("conversation_id", conversation.id)
                put("created_at_ms", message.createdAt.toEpochMilli())
                put("role", message.role.wireName)
                put("text_content", searchableText)
            }
            database.insertWithOnConflict(TABLE_MESSAGES, null, indexValues, SQLiteDatabase.CONFLICT_REPLACE)
            val ftsValues = ContentValues().apply {
                put("message_id", message.id)
                put("conversation_id", conversation.id)
                put("text_content", searchableText)
            }
            database.insertWithOnConflict(TABLE_MESSAGE_FTS, null, ftsValues, SQLiteDatabase.CONFLICT_REPLACE)
        }
    }

    private fun searchMessagesWithFts(
        query: String,
        limit: Int,
    ): List<ConversationMessageSearchResult> {
        // Each token becomes a quoted prefix term, e.g. "word*" (fts4 takes the star inside the
        // quotes; "word"* matches only the whole word).
        val ftsQuery = query.split(Regex("\\s+"))
            .mapNotNull { token ->
                token.trim().lowercase().takeIf { it.isNotBlank() }?.let { "\"${it.replace("\"", "")}*\"" }
            }
            .joinToString(" ")
        if (ftsQuery.isBlank()) return emptyList()
        // The FTS hits are joined through message_index to conversations, so a hit without both
        // rows is dropped. The limit is bound as a string argument.
        return database.rawQuery(
            """
            SELECT c.id, COALESCE(c.display_title, ''), m.message_id, m.text_content
            FROM $TABLE_MESSAGE_FTS f
            JOIN $TABLE_MESSAGES m ON m.message_id = f.message_id
            JOIN $TABLE_CONVERSATIONS c ON c.id = m.conversation_id
            WHERE $TABLE_MESSAGE_FTS MATCH ?
            ORDER BY c.is_pinned DESC, c.updated_at_ms DESC, m.created_at_ms DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(ftsQuery, limit.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ConversationMessageSearchResult(
                            conversationId = cursor.getString(0),
                            conversationTitle = cursor.getString(1).ifBlank { "New Chat" },
                            messageId = cursor.getString(2),
                            snippet = buildSearchSnippet(cursor.getString(3), query),
                        ),
                    )
                }
            }
        }
    }

    private fun searchMessagesWithLike(
        query: String,
        limit: Int,
    ): List<ConversationMessageSearchResult> {
        // Lowercasing both the pattern and the column makes the match case-insensitive: "Foo"
        // becomes %foo% and matches "food".
        val likeQuery = "%${query.lowercase()}%"
        return database.rawQuery(
            """
            SELECT c.id, COALESCE(c.display_title, ''), m.message_id, m.text_content
            FROM $TABLE_MESSAGES m
            JOIN $TABLE_CONVERSATIONS c ON c.id = m.conversation_id
            WHERE LOWER(m.text_content) LIKE ?
            ORDER BY c.is_pinned DESC, c.updated_at_ms DESC, m.created_at_ms DESC
            LIMIT ?
            """.trimIndent(),
            arrayOf(likeQuery, limit.toString()),
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) {
                    add(
                        ConversationMessageSearchResult(
                            conversationId = cursor.getString(0),
                            conversationTitle = cursor.getString(1).ifBlank { "New Chat" },
                            messageId = cursor.getString(2),
                            snippet = buildSearchSnippet(cursor.getString(3), query),
                        ),
                    )
                }
            }
        }
    }

    companion object {
        private const val TABLE_CONVERSATIONS = "conversations"
        private const val TABLE_MESSAGES = "message_index"
        private const val TABLE_MESSAGE_FTS = "message_fts"

        /**
         * Both the schema and the indexes use IF NOT EXISTS, so running this on every open leaves
         * existing data untouched.
         */
        private fun openDatabase(file: File): SQLiteDatabase {
            // Missing parent directories are created first, since openOrCreateDatabase can create
            // the file but not its folder.
            file.parentFile?.mkdirs()
            return SQLiteDatabase.openOrCreateDatabase(file, null).apply {
                execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS $TABLE_CONVERSATIONS (
                        id TEXT PRIMARY KEY NOT NULL,
                        created_at_ms INTEGER NOT NULL,
                        updated_at_ms INTEGER NOT NULL,
                        is_pinned INTEGER NOT NULL DEFAULT 0,
                        folder TEXT,
                        channel_config_id TEXT,
                        channel_sender_id TEXT,
                        parent_conversation_id TEXT,
                        display_title TEXT,
                        preview TEXT,
                        conversation_json TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
                execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS $TABLE_MESSAGES (
                        message_id TEXT PRIMARY KEY NOT NULL,
                        conversation_id TEXT NOT NULL,
                        created_at_ms INTEGER NOT NULL,
                        role TEXT NOT NULL,
                        text_content TEXT NOT NULL
                    )
                    """.trimIndent(),
                )
                // The fts4 columns are untyped and unkeyed; message_id and conversation_id are
                // stored here so the table can be joined and cleared by conversation.
                execSQL(
                    """
                    CREATE VIRTUAL TABLE IF NOT EXISTS $TABLE_MESSAGE_FTS
                    USING fts4(message_id, conversation_id, text_content)
                    """.trimIndent(),
                )
                // This index has the same column order as the ORDER BY in loadAllConversations and
                // in both searches.
                execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_conversations_sort ON $TABLE_CONVERSATIONS(is_pinned DESC, updated_at_ms DESC, created_at_ms DESC)",
                )
                execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_conversations_folder ON $TABLE_CONVERSATIONS(folder)",
                )
                execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_conversations_channel ON $TABLE_CONVERSATIONS(channel_config_id, channel_sender_id)",
                )
                // This index serves the per-conversation deletes in persistConversation and
                // deleteConversation.
                execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_messages_conversation ON $TABLE_MESSAGES(conversation_id, created_at_ms DESC)",
                )
                execSQL(
                    "CREATE INDEX IF NOT EXISTS idx_messages_text ON $TABLE_MESSAGES(text_content)",
                )
            }
        }
    }
}
