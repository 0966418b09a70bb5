package com.garlalin.agent.android.ui.settings

// Maps a list index to the key of the item at that position.
class ItemKeyLookup<T>(
    private val key: Function1<T, Any?>,
    private val items: List<T>
) : Function1<Int, Any?> {
    /**
     * An index outside the list throws IndexOutOfBoundsException, so items must match the list
     * size.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
