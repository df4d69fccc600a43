/*
 * Derives each seasons-row item key by passing the index and its Season to the supplied key
 * function.
 */
package com.dalvatec.app.ui.movie

import com.dalvatec.app.data.model.Season

internal class SeasonsRowItemKey(
	private val key: (Int, Season) -> Any,
	private val items: List<Season>
) : Function1<Int, Any> {
	override fun invoke(index: Int): Any {
		return key(index, items[index])
	}
}
