/*
 * Maps a grid index to a content type by applying contentType to items[index].
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

public class AllGenresContentType(private val contentType: (Collection) -> Any?, private val items: List<Collection>) : Function1<Int, Any?> {
  public override operator fun invoke(index: Int): Any? = contentType(items[index])
}
