/*
 * Adapts a key function that takes an index and an item into one that takes only the index.
 */
package com.dalvatec.app.ui.history

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
