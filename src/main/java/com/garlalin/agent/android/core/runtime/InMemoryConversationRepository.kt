/*
 * Holds conversations in memory as one state flow list kept in display order: pinned first, then
 * newest updatedAt, then newest createdAt. Every write goes through update, replacing the whole
 * list and re-sorting it. Each write first drops any entry with the same id, so each id appears
 * once. Writes that take a whole conversation reset its updatedAt to its newest message time.
 */
package com.garlalin.agent.android.core.runtime

import com.garlalin.agent.android.core.model.Conversation
import com.garlalin.agent.android.core.model.Message
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class InMemoryConversationRepository(
    initialConversations: List<Conversation> = emptyList(),
) : ConversationRepository {
    /**
     * The initial list is sorted too, so readers see the same order before any write.
     */
    private val mutableConversations = MutableStateFlow(sortConversations(initialConversations))

    override fun observeConversations(): StateFlow<List<Conversation>> = mutableConversations.asStateFlow()

    override fun snapshotConversations(): List<Conversation> = mutableConversations.value

    /**
     * Scans the current snapshot in order and returns null when the id is absent.
     */
    override fun getConversation(id: String): Conversation? = mutableConversations.value.firstOrNull { it.id == id }

    override suspend fun createConversation(seed: Conversation): Conversation {
        // updatedAt becomes the latest message createdAt, e.g. messages at 100 and 250 give 250;
        // with no messages the seed's own updatedAt stays.
        val timestamped = seed.copy(
            updatedAt = seed.messages.maxOfOrNull { it.createdAt } ?: seed.updatedAt,
        )
        // The seed replaces any stored conversation with the same id rather than adding a
        // duplicate.
        mutableConversations.update { existing ->
            sortConversations(listOf(timestamped) + existing.filterNot { it.id == timestamped.id })
        }
        return timestamped
    }

    override suspend fun upsertConversation(conversation: Conversation) {
        val next = conversation.copy(
            updatedAt = conversation.messages.maxOfOrNull { it.createdAt } ?: conversation.updatedAt,
        )
        mutableConversations.update { existing ->
            sortConversations(existing.filterNot { it.id == next.id } + next)
        }
    }

    override suspend fun deleteConversation(id: String) {
        mutableConversations.update { existing -> existing.filterNot { it.id == id } }
    }

    override suspend fun appendMessage(
        conversationId: String,
        message: Message,
    ) {
        mutableConversations.update { existing ->
            val conversation = existing.firstOrNull { it.id == conversationId }
            // Appending to an unknown id creates a conversation holding just this message.
            val updated = if (conversation == null) {
                Conversation(
                    id = conversationId,
                    updatedAt = message.createdAt,
                    messages = listOf(message),
                )
            } else {
                conversation.copy(
                    updatedAt = message.createdAt,
                    messages = conversation.messages + message,
                )
            }
            sortConversations(existing.filterNot { it.id == conversationId } + updated)
        }
    }

    private fun sortConversations(conversations: List<Conversation>): List<Conversation> {
        return conversations.sortedWith(
            compareByDescending<Conversation> { it.isPinned }
                .thenByDescending { it.updatedAt }
                .thenByDescending { it.createdAt },
        )
    }
}
