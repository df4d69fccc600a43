/*
 * Success flag with an optional error, returned by write calls such as play and logout.
 */
package com.syreno.app.data

data class SimpleResponse(
    val success: Boolean,
    val error: String? = null
)
