/*
 * Key function that ignores its argument and returns null for every item.
 */
package com.garlalin.agent.android.ui

internal object WorkflowListNullKey : (Any?) -> Any? {

    override fun invoke(it: Any?): Any? {
        return null
    }

}
