/*
 * Turns a grid index into the key of the collection at that position in items.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

public class AllGenresItemKey(private val key: (Collection) -> Any, private val items: List<Collection>) : Function1<Int, Any> {
  public override operator fun invoke(index: Int): Any = key(items[index])
}
