/*
 * Binds an AppRootViewModel as a two-argument callable that forwards both strings to
 * saveConversationFolder.
 */
package com.garlalin.agent.android.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SaveConversationFolderFunction(receiver: Any) : FunctionReferenceImpl(
    2,
    receiver,
    AppRootViewModel::class.java,
    "saveConversationFolder",
    "saveConversationFolder(Ljava/lang/String;Ljava/lang/String;)V",
    0,
), (String, String?) -> Any? {
    /**
     * The folder and the nullable label pass through unchanged, and a receiver of any other type
     * fails the cast.
     */
    override fun invoke(folder: String, label: String?) {
        (receiver as AppRootViewModel).saveConversationFolder(folder, label)
    }
}
