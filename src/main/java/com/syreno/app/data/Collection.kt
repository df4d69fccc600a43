/*
 * Describes one collection with its count and cover list; kind, colors and icon may be absent.
 */
package com.syreno.app.data

data class Collection(
    val id: Int,
    val kind: String? = null,
    val title: String,
    val subtitle: String,
    val count: Int,
    val covers: List<String>,
    val colors: List<String>? = null,
    val icon: String? = null
)
