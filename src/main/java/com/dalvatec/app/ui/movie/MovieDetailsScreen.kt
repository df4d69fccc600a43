package com.dalvatec.app.ui.movie

// Item type constants used to tell apart the rows of the movie details list.
private const val ITEM_HEADER = 0
/**
 * Each value must stay distinct, or two row kinds become indistinguishable.
 */
private const val ITEM_DESCRIPTION = 1
private const val ITEM_CREW = 2
private const val ITEM_RELATED = 3
