/*
 * Authentication reply with a success flag, optional token, nickname and error.
 */
package com.syreno.app.data

data class AuthResponse(
    val success: Boolean,
    val token: String? = null,
    val nick: String? = null,
    val error: String? = null
)
