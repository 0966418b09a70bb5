package com.garlalin.agent.android.ui.settings

// Maps a list index to the content type of the item at that position.
class ItemContentTypeLookup<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * Like the key lookup, the index must lie within the items, or this throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
