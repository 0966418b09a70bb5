/*
 * Wraps another KnowledgeBaseStore and forwards every call to it, firing a callback after a
 * successful add or remove. Queries, listing, reads and stats pass straight through unchanged.
 */
package com.garlalin.agent.android.state

/**
 * Decorator that notifies when documents are added or removed
 * from the underlying knowledge base store.
 */
class TrackingKnowledgeBaseStore(
    private val delegate: KnowledgeBaseStore,
    private val onDocumentAdded: (KnowledgeDocument) -> Unit = {},
    private val onDocumentRemoved: (String) -> Unit = {},
) : KnowledgeBaseStore {

    override fun addDocument(name: String, content: String): KnowledgeDocument {
        val doc = delegate.addDocument(name, content)
        // Runs only after the delegate returns, so an exception from addDocument skips the
        // callback.
        onDocumentAdded(doc)
        return doc
    }

    override fun query(query: String, limit: Int): List<KnowledgeQueryResult> =
        delegate.query(query, limit)

    override fun listDocuments(): List<KnowledgeDocument> =
        delegate.listDocuments()

    override fun readDocument(id: String): KnowledgeDocument? =
        delegate.readDocument(id)

    override fun removeDocument(id: String): Boolean {
        val removed = delegate.removeDocument(id)
        // Fires only when the delegate reports true, so a failed removal sends no notification.
        if (removed) onDocumentRemoved(id)
        return removed
    }

    override fun stats(): KnowledgeBaseStats =
        delegate.stats()
}
