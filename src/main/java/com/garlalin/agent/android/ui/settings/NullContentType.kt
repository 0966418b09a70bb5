package com.garlalin.agent.android.ui.settings

// Default content type for list items: every item has none.
object NullContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null for every item puts all items under the same content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
