/*
 * Carries a friends reply; the three lists default to null and the unseen count to zero.
 */
package com.syreno.app.data

data class FriendsResponse(
    val success: Boolean,
    val friends: List<String>? = null,
    val incoming: List<String>? = null,
    val outgoing: List<String>? = null,
    val unseen: Int = 0,
    val error: String? = null
)
