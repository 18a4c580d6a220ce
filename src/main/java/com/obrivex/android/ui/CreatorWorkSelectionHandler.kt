/*
 * Adapts selectCreatorWork into a (CreatorWork, CreatorStudioSection) -> Unit function object. It
 * carries the captured states, controller and view model, so each call supplies only the chosen
 * work and section.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CreatorWork

private class CreatorWorkSelectionHandler(
  private val first: MutableState<AppListing?>,
  private val second: MutableState<CompetitionWork?>,
  private val controller: HomeWorkReturnController,
  private val model: AppViewModel,
  private val fourth: MutableState<Boolean>,
  private val fifth: MutableState<Boolean>,
  private val sixth: MutableState<CreatorStudioSection>,
) : (CreatorWork, CreatorStudioSection) -> Unit {
  override fun invoke(work: CreatorWork, section: CreatorStudioSection) {
    // Arguments are passed in the order selectCreatorWork declares them, and the work and section
    // come last.
    selectCreatorWork(first, second, controller, model, fourth, fifth, sixth, work, section)
  }
}
