/*
 * Abstracts the device clipboard as read, write and presence-check operations.
 */
package com.garlalin.agent.android.tools

interface ClipboardService {
    fun read(): ClipboardSnapshot
    fun write(text: String)
    fun hasContent(): Boolean
}
