/*
 * Binds an AppRootViewModel as a no-argument callable that runs its deleteAccount.
 */
package com.garlalin.agent.android.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DeleteAccountFunction(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AppRootViewModel::class.java,
    "deleteAccount",
    "deleteAccount()V",
    0,
), () -> Any? {
    /**
     * The receiver must be an AppRootViewModel, or the cast throws.
     */
    override fun invoke() {
        (receiver as AppRootViewModel).deleteAccount()
    }
}
