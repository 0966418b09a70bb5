/*
 * Binds an AppRootViewModel as a no-argument callable that runs its logout.
 */
package com.garlalin.agent.android.ui

import kotlin.jvm.internal.FunctionReferenceImpl

internal class LogoutFunction(receiver: Any) : FunctionReferenceImpl(
    0,
    receiver,
    AppRootViewModel::class.java,
    "logout",
    "logout()V",
    0,
), () -> Any? {
    /**
     * Any other receiver type makes this cast throw.
     */
    override fun invoke() {
        (receiver as AppRootViewModel).logout()
    }
}
