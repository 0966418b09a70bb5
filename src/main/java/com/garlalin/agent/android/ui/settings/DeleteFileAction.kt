/*
 * Binds one file's path to a delete callback as a no-argument action.
 */
package com.garlalin.agent.android.ui.settings

internal class DeleteFileAction(
    private val onDeleteFile: (String) -> Unit,
    private val file: UploadedFileUi
) : (() -> Unit) {
    override fun invoke() {
        onDeleteFile(file.path)
    }
}
