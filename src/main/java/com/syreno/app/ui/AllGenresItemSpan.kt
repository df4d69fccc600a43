/*
 * Adapts a per-collection span function to the grid's index-based span callback, looking up
 * items[index] and passing the span scope through unchanged.
 */
package com.syreno.app.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import com.syreno.app.data.Collection

public class AllGenresItemSpan(private val span: (LazyGridItemSpanScope, Collection) -> GridItemSpan, private val items: List<Collection>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  public override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, items[index])
}
