/*
 * Content-type function that returns null for whatever item it gets.
 */
package com.syreno.app.ui

private object NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
