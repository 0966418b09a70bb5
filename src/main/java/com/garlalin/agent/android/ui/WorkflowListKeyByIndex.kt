/*
 * Turns an item-based key lambda into an index lookup over items; an index outside items throws.
 */
package com.garlalin.agent.android.ui

internal class WorkflowListKeyByIndex(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }

}
