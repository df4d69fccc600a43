package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.tv.material3.ButtonDefaults
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.dalvaTecRed
import com.dalvatec.app.ui.theme.dalvaTecRedPressed
import com.dalvatec.app.ui.theme.ink

/**
 * Item content for the seasons row; invoke takes the scope, item index, composer and changed flags
 * of a lazy item lambda.
 */
internal class MovieDetailsScreenEpisodesItemContent(
	private val items: List<Season>,
	private val season: Season,
	private val seasonsFocus: FocusRequester,
	private val upFocus: FocusRequester,
	private val episodesFocus: FocusRequester,
	private val menuFocus: FocusRequester,
	private val shownDelegate: MutableIntState
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
	override fun invoke(
		lazyItemScope: LazyItemScope,
		index: Int,
		composer: Composer?,
		changed: Int
	) {
		// Throws if index falls outside items.
		val item = items[index]
		// The currently shown season receives the seasons row focus requester
		val isSeasonSelected = item.season == season.season
		// Click handler and focus rules are remembered against their inputs, so recomposition
		// reuses them until an input changes. Focus and press colours override the selected-season
		// inversion; focus keeps size at 1x while press shrinks to 95%.
		Button(
			onClick = remember(item, shownDelegate) { MovieDetailsScreenEpisodesSectionOnClick(item, shownDelegate) },
			modifier = Modifier
				.height(40.dp)
				.let {
					if (isSeasonSelected) it.focusRequester(seasonsFocus) else it
				}
				.focusProperties(remember(upFocus, episodesFocus, index, menuFocus) {
					// index is a remember key because it is passed into the focus rules.
					MovieDetailsScreenEpisodesSectionFocus(upFocus, episodesFocus, index, menuFocus)
				}),
			colors = ButtonDefaults.colors(
				containerColor = if (isSeasonSelected) ink.content else ink.card,
				contentColor = if (isSeasonSelected) ink.bgDeep else ink.content,
				focusedContainerColor = dalvaTecRed,
				focusedContentColor = Color.White,
				pressedContainerColor = dalvaTecRedPressed,
				pressedContentColor = Color.White,
			),
			shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
			scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
			contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
			content = MovieDetailsScreenEpisodesSectionLabel(item),
		)
	}
}
