/*
 * Keeps the conversation list in memory and mirrors it to one file, publishing it through a
 * StateFlow. Each mutating method builds a transform over the current list and hands it to
 * updateConversations. That method, under a lock, computes the new list, writes it to disk and
 * only then publishes it. The initial list is loaded once during construction. Ordering is
 * delegated to ConversationStorageCodec.sortConversations after every insert or replace.
 */
package com.garlalin.agent.android.state

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import com.garlalin.agent.android.core.runtime.ConversationRepository
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class JsonFileConversationRepository(
    private val file: File,
    initialConversations: List<Conversation> = emptyList(),
) : ConversationRepository {
    /**
     * Runs loadConversations during construction, so a missing file may be created and written
     * before the object finishes initialising.
     */
    private val mutableConversations = MutableStateFlow(loadConversations(initialConversations))

    override fun observeConversations(): StateFlow<List<Conversation>> = mutableConversations.asStateFlow()

    override fun snapshotConversations(): List<Conversation> = mutableConversations.value

    override fun getConversation(id: String): Conversation? = mutableConversations.value.firstOrNull { it.id == id }

    override suspend fun createConversation(seed: Conversation): Conversation {
        // updatedAt becomes the newest message time, falling back to the seed's own value when it
        // has no messages; messages at 100 and 250 give 250.
        val normalized = seed.copy(
            updatedAt = seed.messages.maxOfOrNull { it.createdAt } ?: seed.updatedAt,
        )
        // Any stored conversation with the same id is dropped, so creating with an existing id
        // replaces it.
        updateConversations { current ->
            ConversationStorageCodec.sortConversations(listOf(normalized) + current.filterNot { it.id == normalized.id })
        }
        return normalized
    }

    override suspend fun upsertConversation(conversation: Conversation) {
        val normalized = conversation.copy(
            updatedAt = conversation.messages.maxOfOrNull { it.createdAt } ?: conversation.updatedAt,
        )
        updateConversations { current ->
            ConversationStorageCodec.sortConversations(current.filterNot { it.id == normalized.id } + normalized)
        }
    }

    override suspend fun deleteConversation(id: String) {
        updateConversations { current ->
            current.filterNot { it.id == id }
        }
    }

    override suspend fun appendMessage(conversationId: String, message: Message) {
        updateConversations { current ->
            val existing = current.firstOrNull { it.id == conversationId }
            // When no conversation has this id, one is created holding just this message and the
            // constructor defaults for every other field.
            val updatedConversation = existing?.let {
                it.copy(
                    updatedAt = message.createdAt,
                    messages = it.messages + message,
                )
            } ?: Conversation(
                id = conversationId,
                updatedAt = message.createdAt,
                messages = listOf(message),
            )
            ConversationStorageCodec.sortConversations(current.filterNot { it.id == conversationId } + updatedConversation)
        }
    }

    private fun updateConversations(transform: (List<Conversation>) -> List<Conversation>) {
        // The lock serialises concurrent callers so no update is lost between reading and
        // replacing the list; the transform runs inside the lock and must not suspend.
        synchronized(this) {
            val updated = transform(mutableConversations.value)
            // Writing before publishing means a failed write throws and leaves the flow's value
            // unchanged.
            persist(updated)
            mutableConversations.value = updated
        }
    }

    private fun loadConversations(initialConversations: List<Conversation>): List<Conversation> {
        if (!file.exists()) {
            // With no file present, a non-empty seed list is written at once and an empty one
            // creates nothing.
            val seeded = ConversationStorageCodec.sortConversations(initialConversations)
            if (seeded.isNotEmpty()) {
                persist(seeded)
            }
            return seeded
        }
        return ConversationStorageCodec.decodeConversationFile(file.readText(), initialConversations)
    }

    private fun persist(conversations: List<Conversation>) {
        file.parentFile?.mkdirs()
        file.writeText(ConversationStorageCodec.encodeConversationFile(conversations))
    }
}
