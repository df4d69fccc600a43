/*
 * Returns null for any item, so every grid item shares one content type.
 */
package com.syreno.app.ui

public object AllGenresNullContentType : Function1<Any?, Nothing?> {
  public override operator fun invoke(item: Any?): Nothing? = null
}
