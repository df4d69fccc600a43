/*
 * Click handler that passes the collection it holds to onOpen when invoked.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

internal class CollectionOpenCallback(
    private val onOpen: (Collection) -> Unit,
    private val collection: Collection,
) : () -> Unit {
    override fun invoke() = onOpen(collection)
}
