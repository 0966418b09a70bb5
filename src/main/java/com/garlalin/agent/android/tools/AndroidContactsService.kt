package com.garlalin.agent.android.tools

import android.Manifest
import android.content.ContentProviderOperation
import android.content.ContentUris
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds

/**
 * Reads and inserts contacts through ContactsContract.
 */
class AndroidContactsService(
    private val context: Context,
) : ContactsService {
    override fun canRead(): Boolean = granted(Manifest.permission.READ_CONTACTS)

    override fun canWrite(): Boolean = granted(Manifest.permission.WRITE_CONTACTS)

    override fun search(query: String, limit: Int): List<ContactEntry> =
        queryContacts(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(query)), limit)

    override fun getAll(limit: Int): List<ContactEntry> = queryContacts(ContactsContract.Contacts.CONTENT_URI, limit)

    override fun create(firstName: String?, lastName: String?, phone: String?, email: String?): ContactEntry? {
        if (!canWrite()) return null
        val displayName = listOfNotNull(firstName, lastName).filter { it.isNotBlank() }.joinToString(" ")
        if (displayName.isEmpty()) return null
        val operations = arrayListOf(
            ContentProviderOperation.newInsert(ContactsContract.RawContacts.CONTENT_URI)
                .withValue(ContactsContract.RawContacts.ACCOUNT_TYPE, null)
                .withValue(ContactsContract.RawContacts.ACCOUNT_NAME, null)
                .build(),
            ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.StructuredName.GIVEN_NAME, firstName)
                .withValue(CommonDataKinds.StructuredName.FAMILY_NAME, lastName)
                .build(),
        )
        if (!phone.isNullOrBlank()) {
            operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Phone.NUMBER, phone)
                .withValue(CommonDataKinds.Phone.TYPE, CommonDataKinds.Phone.TYPE_MOBILE)
                .build()
        }
        if (!email.isNullOrBlank()) {
            operations += ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
                .withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
                .withValue(ContactsContract.Data.MIMETYPE, CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                .withValue(CommonDataKinds.Email.ADDRESS, email)
                .withValue(CommonDataKinds.Email.TYPE, CommonDataKinds.Email.TYPE_HOME)
                .build()
        }
        val results = runCatching { context.contentResolver.applyBatch(ContactsContract.AUTHORITY, operations) }.getOrNull()
        val rawContactUri = results?.firstOrNull()?.uri ?: return null
        return ContactEntry(
            id = ContentUris.parseId(rawContactUri).toString(),
            displayName = displayName,
            phones = listOfNotNull(phone?.takeIf { it.isNotBlank() }),
            emails = listOfNotNull(email?.takeIf { it.isNotBlank() }),
        )
    }

    private fun queryContacts(uri: Uri, limit: Int): List<ContactEntry> {
        if (!canRead()) return emptyList()
        val contacts = runCatching {
            context.contentResolver.query(
                uri,
                arrayOf(ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME_PRIMARY),
                null,
                null,
                "${ContactsContract.Contacts.DISPLAY_NAME_PRIMARY} COLLATE NOCASE ASC",
            )?.use { cursor ->
                buildList {
                    while (cursor.moveToNext() && size < limit) {
                        add(cursor.getLong(0) to cursor.getString(1).orEmpty())
                    }
                }
            }
        }.getOrNull().orEmpty()
        return contacts.map { (id, name) ->
            ContactEntry(
                id = id.toString(),
                displayName = name,
                phones = dataValues(CommonDataKinds.Phone.CONTENT_URI, CommonDataKinds.Phone.CONTACT_ID, CommonDataKinds.Phone.NUMBER, id),
                emails = dataValues(CommonDataKinds.Email.CONTENT_URI, CommonDataKinds.Email.CONTACT_ID, CommonDataKinds.Email.ADDRESS, id),
            )
        }
    }

    private fun dataValues(uri: Uri, contactIdColumn: String, valueColumn: String, contactId: Long): List<String> = runCatching {
        context.contentResolver.query(uri, arrayOf(valueColumn), "$contactIdColumn = ?", arrayOf(contactId.toString()), null)?.use { cursor ->
            buildList {
                while (cursor.moveToNext()) cursor.getString(0)?.takeIf { it.isNotBlank() }?.let(::add)
            }.distinct()
        }
    }.getOrNull().orEmpty()

    private fun granted(permission: String): Boolean =
        context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
}
