package com.syreno.app.data

/** Текст песни: обычный и, если есть, построчно с временными метками. */
data class Lyrics(
    val plain: String,
    val synced: List<LyricLine>?
)
