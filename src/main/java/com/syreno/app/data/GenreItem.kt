package com.syreno.app.data

/** Статистика прослушиваний. */

/** Один жанр из статистики «на тебе». */
data class GenreItem(val id: Int, val name: String, val count: Int)
