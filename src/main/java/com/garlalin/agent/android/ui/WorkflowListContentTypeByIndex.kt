/*
 * Turns an item-based contentType lambda into an index lookup over items; an index outside items
 * throws.
 */
package com.garlalin.agent.android.ui

internal class WorkflowListContentTypeByIndex(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }

}
