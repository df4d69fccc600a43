package com.syreno.app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.syreno.app.player.Sound
import kotlin.math.abs

// Composable lambdas of the sound sheet, held once so they are not recreated on every recomposition.
@OptIn(ExperimentalLayoutApi::class)
internal object ComposableSingletonsSoundSheet {

  // Sheet content: header, equalizer and extras in a scrolling column.
  internal val sheetContent: @Composable ColumnScope.() -> Unit = {
    Column(
      Modifier
        .verticalScroll(rememberScrollState())
        .navigationBarsPadding()
        .padding(bottom = 16.dp)
    ) {
      Header(null)
      // Inside a vertical scroll, the equalizer gets a fixed 430.dp height only when there are
      // bands. With no bands it sizes to its own content.
      EqSection(if (Sound.bands.isEmpty()) Modifier else Modifier.height(430.dp))
      Extras()
    }
  }

  internal val resetButtonText: @Composable RowScope.() -> Unit = {
    Text("Сбросить")
  }

  /**
   * The string is the icon's content description, which screen readers announce.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(Icons.Rounded.Close, "Закрыть")
  }

  // Preset chips; a chip is selected only while the equalizer is on.
  internal val compactPresetChips: @Composable () -> Unit = {
    Sound.presets.forEachIndexed { index, preset ->
      Chip(preset.name, Sound.eqOn && Sound.preset == index, compact = true) {
        Sound.choosePreset(index)
      }
    }
  }

  /**
   * These are the same preset chips as above, at full size and without compact, for a FlowRow.
   * Both lists index Sound.presets, so the chip index is the preset index.
   */
  internal val presetChips: @Composable FlowRowScope.() -> Unit = {
    Sound.presets.forEachIndexed { index, preset ->
      Chip(preset.name, Sound.eqOn && Sound.preset == index) {
        Sound.choosePreset(index)
      }
    }
  }

  // Speed chips; the current speed is matched with a small tolerance.
  internal val speedChips: @Composable () -> Unit = {
    SPEEDS.forEach { speed ->
      Chip(speedText(speed), abs(Sound.speed - speed) < 0.01f, compact = true) {
        // The 0.01f tolerance keeps a float that drifted slightly, such as 1.2500001, matched to
        // the 1.25 chip.
        Sound.changeSpeed(speed)
      }
    }
  }
}
