/*
 * Maps each seasons-row index to a null content type; an index outside the season list throws.
 */
package com.dalvatec.app.ui.movie

import com.dalvatec.app.data.model.Season

internal class SeasonsRowItemContentType(
	private val items: List<Season>
) : Function1<Int, Any?> {
	override fun invoke(index: Int): Any? {
		items[index]
		return null
	}
}
