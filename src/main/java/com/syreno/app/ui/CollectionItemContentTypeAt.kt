/*
 * Turns a list position into a content type by passing that collection to contentType.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

private class CollectionItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Collection>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
