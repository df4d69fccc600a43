/*
 * Click handler that asks the view model to open its stored collection on each call.
 */
package com.syreno.app.ui

import com.syreno.app.data.Collection

internal class AllGenresOpenCollection(private val vm: MusicViewModel, private val g: Collection) : Function0<Unit> {
  override operator fun invoke() {
    vm.openCollection(g)
  }
}
