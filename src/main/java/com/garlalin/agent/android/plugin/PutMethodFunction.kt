/*
 * Wraps a Kotlin lambda as a Rhino function: a script call passes the raw argument array and
 * returns the lambda's result, ignoring context, scope and this.
 */
package com.garlalin.agent.android.plugin

import org.mozilla.javascript.BaseFunction
import org.mozilla.javascript.Context
import org.mozilla.javascript.Scriptable

class PutMethodFunction(
    private val body: (Array<Any?>) -> Any?,
) : BaseFunction() {
    override fun call(
        cx: Context?,
        scope: Scriptable?,
        thisObj: Scriptable?,
        args: Array<Any?>,
    ): Any? = body(args)
}
