/*
 * Keeps clipboard text in a plain field with no locking; read gives null text until the first
 * write.
 */
package com.garlalin.agent.android.tools

class InMemoryClipboardService : ClipboardService {
    private var text: String? = null

    override fun read(): ClipboardSnapshot = ClipboardSnapshot(text = text)

    override fun write(text: String) {
        this.text = text
    }

    /**
     * An empty string that has been written also counts as no content.
     */
    override fun hasContent(): Boolean = !text.isNullOrEmpty()
}
