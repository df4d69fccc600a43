/*
 * Turns a list position into a key computed from that collection alone.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

private class CollectionItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Collection>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
