/*
 * Returns null for any item, so every item shares one content type.
 */
package com.syreno.app.ui

object AlbumsRowNullContentType : Function1<Any?, Nothing?> {
  override operator fun invoke(item: Any?): Nothing? = null
}
