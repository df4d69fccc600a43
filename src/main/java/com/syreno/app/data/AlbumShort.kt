/*
 * Brief album entry with id, title, year, cover and type, all required.
 */
package com.syreno.app.data

data class AlbumShort(
    val id: Long,
    val title: String,
    val year: Int,
    val cover: String,
    val type: String
)
