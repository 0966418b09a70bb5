/*
 * No-argument action that opens an entry's path through the callback and ignores entries that are
 * not directories.
 */
package com.garlalin.agent.android.ui.settings

internal class OpenDirectoryAction(
    private val file: UploadedFileUi,
    private val onOpenDirectory: (String) -> Unit
) : (() -> Unit) {
    override fun invoke() {
        if (file.isDirectory) onOpenDirectory(file.path)
    }
}
