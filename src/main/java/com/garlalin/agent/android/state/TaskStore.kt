/*
 * Declares storage for project tasks, where single-task calls accept either an ID or a prefix of
 * one. Changes go through a transform that receives the current entry and may return null, and
 * lookups, updates and deletes all return a nullable entry.
 */
package com.garlalin.agent.android.state

interface TaskStore {
    fun list(filterStatus: ProjectTaskStatus? = null): List<ProjectTaskEntry>
    fun get(idOrPrefix: String): ProjectTaskEntry?
    fun create(
        title: String,
        description: String = "",
        priority: ProjectTaskPriority = ProjectTaskPriority.MEDIUM,
        tags: List<String> = emptyList(),
        conversationId: String? = null
    ): ProjectTaskEntry
    fun update(
        idOrPrefix: String,
        transform: (ProjectTaskEntry) -> ProjectTaskEntry?
    ): ProjectTaskEntry?
    fun delete(idOrPrefix: String): ProjectTaskEntry?
    fun count(): Int
}
