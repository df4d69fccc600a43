/*
 * Pairs one lyric line's text with its start time in milliseconds.
 */
package com.syreno.app.data

data class LyricLine(
    val timeMs: Long,
    val text: String
)
