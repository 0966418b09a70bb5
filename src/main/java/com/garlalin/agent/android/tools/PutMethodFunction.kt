package com.garlalin.agent.android.tools

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

/** JS function that forwards its call arguments to [body]. */
private class PutMethodFunction(
    private val body: (Array<Any?>) -> Any?,
) : BaseFunction() {
    /**
     * Context, scope and the receiver are ignored; only the raw argument array reaches the body,
     * and its result is returned to the script.
     */
    override fun call(cx: Context?, scope: Scriptable?, thisObj: Scriptable?, args: Array<Any?>): Any? =
        body(args)
}
