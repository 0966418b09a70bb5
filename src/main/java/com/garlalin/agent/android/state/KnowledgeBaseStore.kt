package com.garlalin.agent.android.state

interface KnowledgeBaseStore {
    fun addDocument(name: String, content: String): KnowledgeDocument
    fun listDocuments(): List<KnowledgeDocument>
    fun readDocument(id: String): KnowledgeDocument?
    fun removeDocument(id: String): Boolean
    /**
     * Returns at most five results unless the caller gives another limit.
     */
    fun query(query: String, limit: Int = 5): List<KnowledgeQueryResult>
    fun stats(): KnowledgeBaseStats
}
