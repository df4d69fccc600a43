/*
 * Draws one album card per lazy-row index: invoke() fetches the album at that index, reuses or
 * creates a remembered AlbumsRowOpenAlbum click handler, and passes both to the card lambda. The
 * card lays out a 140 dp cover, a one-line title and a year-and-type caption. The handler is
 * rebuilt only when onOpen or the album stops comparing equal.
 */
package com.syreno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.syreno.app.data.AlbumShort

class AlbumsRowItemContent(private val items: List<AlbumShort>, private val onOpen: (AlbumShort) -> Unit) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  // A composable lambda is compiled to a function that also takes the Composer and the change flags,
  // so invoke() below can call it with the Composer it receives.
  @Suppress("UNCHECKED_CAST")
  private val card = (@Composable { a: AlbumShort, onClick: () -> Unit ->
    Column(modifier = Modifier.width(140.dp).clickable(onClick = onClick)) {
      SquareImage(a.cover, 140.dp)
      Text(text = a.title, modifier = Modifier.padding(top = 6.dp), fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Year (only when known) and release type
      val text = arrayOf(a.year.takeIf { it > 0 }?.toString(), if (a.type == "ep") "EP" else "Альбом").filterNotNull().joinToString(" · ")
      Text(text = text, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
  }) as (AlbumShort, () -> Unit, Composer, Int) -> Unit

  override operator fun invoke(
    scope: LazyItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
    var dirty: Int = changed
    // Bits 1–2 carry what the caller already knows about scope, and only when both are clear is
    // scope compared here: 0b0100 means changed, 0b0010 means the same. Index uses bits 4–5 the
    // same way.
    if (changed and 0b0110 == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    }
    if (changed and 0b00110000 == 0) {
      dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
    }
    // Example: with changed 0, the same scope and a new index, dirty is 0b00100010 and the masked
    // value is 0b00000010, so the first argument is true. When shouldExecute returns false,
    // skipToGroupEnd keeps the previous output.
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
      }
      val a = items[index]
      composer.startReplaceGroup(1749769277)
      sourceInformation(composer, "CN(a)*386@18515L13,386@18475L536:Pages.kt#gaoyne")
      sourceInformationMarkerStart(composer, -82102405, "CC(remember):Pages.kt#9igjgp")
      // The non-short-circuit or makes both changed() calls run, so each one stores its current
      // value for the next comparison.
      val invalid = composer.changed(onOpen) or composer.changed(a)
      var onClick = composer.rememberedValue()
      // Composer.Empty marks the first composition, when no handler has been stored yet.
      if (invalid || onClick == Composer.Empty) {
        onClick = AlbumsRowOpenAlbum(onOpen, a)
        composer.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      card(a, onClick as () -> Unit, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
