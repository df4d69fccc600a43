/*
 * Gives every item a null content type, and out-of-range indexes throw.
 */
package com.dalvatec.app.ui.history

internal class IndexedItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
