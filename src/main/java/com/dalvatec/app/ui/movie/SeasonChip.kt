package com.dalvatec.app.ui.movie

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.tv.material3.ButtonDefaults
import androidx.tv.material3.Text
import com.dalvatec.app.data.model.Season
import com.dalvatec.app.ui.common.Button
import com.dalvatec.app.ui.theme.DalvaTecRed
import com.dalvatec.app.ui.theme.DalvaTecRedPressed
import com.dalvatec.app.ui.theme.ink

/**
 * Chip of the seasons row at [index] of [items]; clicking it shows that season's episodes.
 */
@Composable
internal fun SeasonChip(
	index: Int,
	items: List<Season>,
	season: Season,
	seasonsFocus: FocusRequester,
	upFocus: FocusRequester,
	episodesFocus: FocusRequester,
	menuFocus: FocusRequester,
	shownSeason: MutableIntState
) {
	// Throws if index falls outside items.
	val item = items[index]
	// The currently shown season receives the seasons row focus requester
	val isSeasonSelected = item.season == season.season
	// Focus and press colours override the selected-season inversion; focus keeps size at 1x
	// while press shrinks to 95%.
	Button(
		onClick = { shownSeason.intValue = item.season },
		modifier = Modifier
			.height(40.dp)
			.let {
				if (isSeasonSelected) it.focusRequester(seasonsFocus) else it
			}
			.focusProperties {
				up = upFocus
				down = episodesFocus
				// Only the first chip leaves to the menu on the left.
				if (index == 0) left = menuFocus
			},
		colors = ButtonDefaults.colors(
			containerColor = if (isSeasonSelected) ink.content else ink.card,
			contentColor = if (isSeasonSelected) ink.bgDeep else ink.content,
			focusedContainerColor = DalvaTecRed,
			focusedContentColor = Color.White,
			pressedContainerColor = DalvaTecRedPressed,
			pressedContentColor = Color.White,
		),
		shape = ButtonDefaults.shape(RoundedCornerShape(8.dp)),
		scale = ButtonDefaults.scale(focusedScale = 1f, pressedScale = 0.95f),
		contentPadding = PaddingValues(horizontal = 16.dp, vertical = 0.dp),
	) {
		Row(Modifier.fillMaxHeight(), verticalAlignment = Alignment.CenterVertically) {
			Text("Сезон ${item.season}", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
		}
	}
}
