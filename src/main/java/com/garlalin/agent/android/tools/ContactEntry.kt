/*
 * Holds one contact's identifier and name, plus any phone numbers and emails.
 */
package com.garlalin.agent.android.tools

data class ContactEntry(
    val id: String,
    val displayName: String,
    val phones: List<String> = emptyList(),
    val emails: List<String> = emptyList(),
)
