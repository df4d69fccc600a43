package com.dalvatec.app.ui.movies

/**
 * Вид фильтра и его отображаемый заголовок.
 */
internal enum class FilterKind(val title: String) {
    /**
     * Titles are user-facing; declaration order fixes ordinal and entries order.
     */
    TYPE("Тип"),
    GENRE("Жанр"),
    COUNTRY("Страна"),
    YEAR("Год"),
    SORT("Сортировка"),
}
