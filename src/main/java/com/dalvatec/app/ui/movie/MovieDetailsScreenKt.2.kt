package com.dalvatec.app.ui.movie

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.dalvatec.app.data.model.MovieDetails
import com.dalvatec.app.data.repository.AuthRepository
import com.dalvatec.app.ui.theme.ink
import com.dalvatec.app.util.TrimBlackBars
import com.dalvatec.app.util.isPhone
import com.dalvatec.app.util.screenWidthDp
import kotlinx.coroutines.CoroutineScope

// Item content of the movie detail list: the poster and the info blocks are
// stacked in a column on narrow phone screens and placed side by side in a row otherwise.
@Composable
fun LazyItemScope.MovieContentLambda160(
  imageUrl: String,
  details: MovieDetails,
  focusRequester: FocusRequester,
  scope: CoroutineScope,
  listState: LazyListState,
  focusRequester1: FocusRequester,
  focusRequester2: FocusRequester,
  flag: Boolean,
  action: (Any?, Any?, Any?) -> Unit,
  focusRequester3: FocusRequester,
  repository: AuthRepository,
  onClick: () -> Unit,
  focusRequester4: FocusRequester,
  state1: MutableState<Boolean>,
  focusRequester5: FocusRequester,
  state2: MutableState<Boolean>,
  state3: MutableState<Boolean>,
  focusRequester6: FocusRequester,
  state4: MutableState<Boolean>,
  state5: MutableState<Boolean>,
) {
  // Only phones under 700dp take the stacked layout. Any other device, or a phone at 700dp or
  // wider, gets the side-by-side row.
  val narrow: Boolean = isPhone() && screenWidthDp() < 700.dp
  // Passes `narrow` as the image's `wide` flag: the poster widens exactly when the layout stacks
  // vertically.
  val poster: @Composable () -> Unit = {
    movieContentLambda99(imageUrl, details, narrow)
  }
  val info: @Composable () -> Unit = {
    MovieContentLambda157(
      details,
      focusRequester,
      scope,
      listState,
      focusRequester1,
      focusRequester2,
      flag,
      action,
      focusRequester3,
      repository,
      onClick,
      focusRequester4,
      state1,
      focusRequester5,
      state2,
      state3,
      focusRequester6,
      state4,
      state5,
    )
  }
  if (narrow) {
    Column(
      modifier = Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
      poster()
      info()
    }
  } else {
    Row(
      modifier = Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(28.dp),
    ) {
      poster()
      info()
    }
  }
}

@Composable
fun movieContentLambda99(imageUrl: String, details: MovieDetails, wide: Boolean) {
    val context = LocalContext.current
    val request = ImageRequest.Builder(context)
        .data(imageUrl)
        .transformations(TrimBlackBars)
        .build()
    // The flag is true only in the stacked phone layout, where the poster spans the full width at
    // 2:3, e.g. 360dp wide gives 540dp tall. Otherwise it stays a fixed 160x240dp, the same 2:3
    // ratio, so it sits beside the info blocks.
    val sizeModifier = if (wide) {
        Modifier.fillMaxWidth().aspectRatio(0.6666667f, false)
    } else {
        Modifier.width(160.dp).height(240.dp)
    }
    AsyncImage(
        model = request,
        contentDescription = details.title,
        modifier = sizeModifier
            .clip(RoundedCornerShape(12.dp))
            .background(ink.card),
        contentScale = ContentScale.Crop
    )
}
