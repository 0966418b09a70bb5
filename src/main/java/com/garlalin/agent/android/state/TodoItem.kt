/*
 * One to-do entry; new items start pending, with updatedAt equal to createdAt.
 */
package com.garlalin.agent.android.state

import java.time.Instant

data class TodoItem(
    val id: String,
    val text: String,
    val status: TodoStatus = TodoStatus.PENDING,
    val createdAt: Instant = Instant.now(),
    val updatedAt: Instant = createdAt
)
