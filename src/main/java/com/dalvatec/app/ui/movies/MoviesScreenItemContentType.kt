package com.dalvatec.app.ui.movies

import com.dalvatec.app.data.model.MovieCard

// Default content type: every item shares the same (null) type.
private fun movieItemContentType(items: List<MovieCard>, index: Int): Any? {
    // Still indexes the list, so an out-of-range index throws here too.
    items.get(index);
    return null;
}
