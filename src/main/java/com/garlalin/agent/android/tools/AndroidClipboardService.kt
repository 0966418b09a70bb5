package com.garlalin.agent.android.tools

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * The system clipboard; only the first item of the primary clip is read, coerced to text.
 */
class AndroidClipboardService(
    private val context: Context,
) : ClipboardService {
    private val clipboard: ClipboardManager?
        get() = context.getSystemService(ClipboardManager::class.java)

    override fun read(): ClipboardSnapshot {
        val clip = clipboard?.primaryClip
        val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString()
        return ClipboardSnapshot(text = text)
    }

    override fun write(text: String) {
        clipboard?.setPrimaryClip(ClipData.newPlainText("text", text))
    }

    override fun hasContent(): Boolean = !read().text.isNullOrEmpty()
}
