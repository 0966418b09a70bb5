/*
 * Abstracts contact storage behind separate read and write permission checks, limited search and
 * listing calls, and a create call whose result may be null.
 */
package com.garlalin.agent.android.tools

interface ContactsService {
    fun canRead(): Boolean
    fun canWrite(): Boolean
    fun search(query: String, limit: Int = 20): List<ContactEntry>
    fun getAll(limit: Int = 20): List<ContactEntry>
    fun create(firstName: String?, lastName: String?, phone: String?, email: String?): ContactEntry?
}
