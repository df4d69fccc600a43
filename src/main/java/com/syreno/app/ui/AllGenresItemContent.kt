/*
 * Draws one genre cover per grid index: invoke() takes the Collection at that index, reuses or
 * creates a remembered AllGenresOpenCollection click handler, and passes both to the cover lambda,
 * which draws a clickable CollectionCover. The handler calls vm.openCollection for that
 * collection. It is replaced only when vm or the collection instance changes.
 */
package com.syreno.app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier

import com.syreno.app.data.Collection

public class AllGenresItemContent(private val items: List<Collection>, private val vm: MusicViewModel) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  // A composable lambda is compiled to a function that also takes the Composer and the change flags,
  // so invoke() below can call it with the Composer it receives.
  @Suppress("UNCHECKED_CAST")
  private val cover = (@Composable { g: Collection, onClick: () -> Unit ->
    CollectionCover(g, Modifier.clickable(onClick = onClick), true, 1.5f, 18)
  }) as (Collection, () -> Unit, Composer, Int) -> Unit

  public override operator fun invoke(
    scope: LazyGridItemScope,
    index: Int,
    composer: Composer,
    changed: Int,
  ) {
    sourceInformation(composer, "CN(it)539@23988L22:LazyGridDsl.kt#7791vq")
    var dirty: Int = changed
    // Scope flags in bits 1–2 are checked only when the caller left them clear, where 0b0100 means
    // changed and 0b0010 means the same. Index follows the same rule in bits 4–5.
    if (changed and 0b0110 == 0) {
      dirty = dirty or (if (composer.changed(scope)) 0b0100 else 0b0010)
    }
    if (changed and 0b00110000 == 0) {
      dirty = dirty or (if (composer.changed(index)) 0b00100000 else 0b00010000)
    }
    if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b0001)) {
      if (isTraceInProgress()) {
        traceEventStart(-1117249557, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:539)")
      }
      // items must match the grid's item count, since an index past its end throws.
      val g = items[index]
      composer.startReplaceGroup(1676307892)
      sourceInformation(composer, "CN(g)*212@9920L24,212@9882L110:Pages.kt#gaoyne")
      sourceInformationMarkerStart(composer, -1054303079, "CC(remember):Pages.kt#9igjgp")
      // changedInstance compares by reference, so an equal but new Collection still rebuilds the
      // handler. The or evaluates both calls, so each one stores its value.
      val invalid = composer.changedInstance(vm) or composer.changedInstance(g)
      var onClick = composer.rememberedValue()
      if (invalid || onClick == Composer.Empty) {
        onClick = AllGenresOpenCollection(vm, g)
        composer.updateRememberedValue(onClick)
      }
      sourceInformationMarkerEnd(composer)
      @Suppress("UNCHECKED_CAST")
      cover(g, onClick as () -> Unit, composer, 0)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      // Leaves the cover as last composed when shouldExecute says the body can be skipped.
      composer.skipToGroupEnd()
    }
  }
}
