/*
 * Orders values by Message.createdAt; each value is cast to Message, so T must be Message.
 */
package com.garlalin.agent.android.ui

import com.garlalin.agent.android.core.model.Message

class SyncChannelConversationComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val messageA = a as Message
        val messageB = b as Message
        return compareValues(messageA.createdAt, messageB.createdAt)
    }
}
