/*
 * Contacts implementation that grants neither read nor write access, returns empty lists for
 * search and listing, and creates no contact, returning null.
 */
package com.garlalin.agent.android.tools

class NoOpContactsService : ContactsService {
    override fun canRead(): Boolean = false
    override fun canWrite(): Boolean = false
    override fun search(query: String, limit: Int): List<ContactEntry> = emptyList()
    override fun getAll(limit: Int): List<ContactEntry> = emptyList()
    override fun create(firstName: String?, lastName: String?, phone: String?, email: String?): ContactEntry? = null
}
