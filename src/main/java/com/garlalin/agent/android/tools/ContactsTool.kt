/*
 * Exposes contact lookup and creation to the agent as a tool named contacts. execute reads the
 * action argument and routes it to search, get_all or create. Each branch first asks
 * ContactsService whether it has the needed permission and returns an error result if not. It then
 * reads its own arguments, calls the service and turns the outcome into a success or error
 * ToolResult. search and get_all share one text formatter, so both answer in the same layout.
 */
package com.garlalin.agent.android.tools

import com.garlalin.agent.android.core.tool.ToolDefinition
import com.garlalin.agent.android.core.tool.ToolParameters
import com.garlalin.agent.android.core.tool.ToolProperty
import com.garlalin.agent.android.core.tool.ToolResult
import com.garlalin.agent.android.core.tool.toolError
import com.garlalin.agent.android.core.tool.toolSuccess

import kotlinx.serialization.json.JsonObject

class ContactsTool(
    private val contactsService: ContactsService,
) : AndroidAgentTool {
    /**
     * This is the schema shown to the model: only action is required, and the enum limits it to
     * the three values execute routes; each other property is read only by the branch that uses
     * it.
     */
    override val definition: ToolDefinition = ToolDefinition(
        "contacts",
        "Search, list and create Android contacts.",
        ToolParameters(
            properties = mapOf(
                "action" to ToolProperty("string", "Action to perform", listOf("search", "get_all", "create")),
                "query" to ToolProperty("string", "Search query"),
                "first_name" to ToolProperty("string", "First name for create"),
                "last_name" to ToolProperty("string", "Last name for create"),
                "phone" to ToolProperty("string", "Phone number for create"),
                "email" to ToolProperty("string", "Email address for create"),
                "limit" to ToolProperty("integer", "Maximum results"),
            ),
            required = listOf("action"),
        ),
    )

    override suspend fun execute(arguments: JsonObject, context: ToolExecutionContext): ToolResult {
        // A missing action becomes an empty string, so it falls through to the unknown-action
        // error instead of failing.
        return when (arguments.string("action").orEmpty()) {
            "search" -> search(arguments)
            "get_all" -> getAll(arguments)
            "create" -> create(arguments)
            else -> toolError("Unknown action. Valid actions: search, get_all, create")
        }
    }

    private fun search(arguments: JsonObject): ToolResult {
        // Permission is checked before the query is read, so a denied read reports the access
        // problem even when the query is also missing.
        if (!contactsService.canRead()) return toolError("Contacts access not granted. Enable contacts permissions in Android settings.")
        val query = arguments.string("query") ?: return toolError("Missing search query")
        // A missing limit falls back to 20, the same default the service interface declares; any
        // given value is passed on unchanged.
        val limit = arguments.int("limit") ?: 20
        val contacts = contactsService.search(query, limit)
        // No matches counts as a success rather than an error, so the agent gets a plain answer to
        // relay.
        if (contacts.isEmpty()) return toolSuccess("No contacts found for \"$query\".")
        return formatContacts("Contacts matching \"$query\"", contacts)
    }

    private fun getAll(arguments: JsonObject): ToolResult {
        if (!contactsService.canRead()) return toolError("Contacts access not granted. Enable contacts permissions in Android settings.")
        val limit = arguments.int("limit") ?: 20
        val contacts = contactsService.getAll(limit)
        if (contacts.isEmpty()) return toolSuccess("No contacts found")
        return formatContacts("Contacts", contacts)
    }

    private fun create(arguments: JsonObject): ToolResult {
        // Every field is optional at this point; the service decides whether enough was given, and
        // its null result becomes the error below.
        if (!contactsService.canWrite()) return toolError("Contacts write access denied. Enable contacts permissions in Android settings.")
        val firstName = arguments.string("first_name")
        val lastName = arguments.string("last_name")
        val phone = arguments.string("phone")
        val email = arguments.string("email")
        val created = contactsService.create(firstName, lastName, phone, email)
            ?: return toolError("At least first_name or last_name is required, and contacts write access must be available.")
        return toolSuccess("Contact created: ${created.displayName}")
    }

    /**
     * Writes a header with the count, a blank line, then one line per contact, adding phone and
     * email parts only when present. For example, the header Contacts with Ann (phone 555) and Bo
     * gives the lines Contacts (2):, a blank line, Ann | Phone: 555, then Bo.
     */
    private fun formatContacts(header: String, contacts: List<ContactEntry>): ToolResult {
        val output = buildString {
            appendLine("$header (${contacts.size}):\n")
            contacts.forEach { contact ->
                append(contact.displayName)
                if (contact.phones.isNotEmpty()) append(" | Phone: ${contact.phones.joinToString(", ")}")
                if (contact.emails.isNotEmpty()) append(" | Email: ${contact.emails.joinToString(", ")}")
                appendLine()
            }
        }
        // trimEnd drops the newline left by the last appendLine.
        return toolSuccess(output.trimEnd())
    }
}
