package com.dalvatec.app.ui.movies

import com.dalvatec.app.data.model.MovieCard

// Adapts an indexed key function to a per-index lookup into the item list.
private fun movieItemKey(key: (Int, MovieCard) -> Any, items: List<MovieCard>, index: Int): Any {
    // Index must lie within items, or get throws.
    return key(index, items.get(index));
}
