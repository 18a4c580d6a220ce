/*
 * Binds an AppListing, the AppViewModel, visibility, loading and enabled flags, a title and the
 * dismiss, confirm and retry callbacks to mainScaffoldContent21, so a single Function2 over
 * Composer and Int can make that call with them later.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import com.obrivex.android.platform.AppListing

internal class MainScaffoldLambda21(
    private val `$listing`: AppListing,
    private val `$model`: AppViewModel,
    private val `$isVisible`: Boolean,
    private val `$title`: String,
    private val `$onDismiss`: () -> Unit,
    private val `$onConfirm`: () -> Unit,
    private val `$isLoading`: Boolean,
    private val `$isEnabled`: Boolean,
    private val `$onRetry`: () -> Unit,
    private val `$changed`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * Only one change int is captured here, unlike the three in the wrappers above; p0 and p1 fill
   * composer and force.
   */
  override operator fun invoke(p0: Composer, p1: Int) {
    mainScaffoldContent21(
      `$listing` = `$listing`, 
      `$model` = `$model`, 
      `$isVisible` = `$isVisible`, 
      `$title` = `$title`, 
      `$onDismiss` = `$onDismiss`, 
      `$onConfirm` = `$onConfirm`, 
      `$isLoading` = `$isLoading`, 
      `$isEnabled` = `$isEnabled`, 
      `$onRetry` = `$onRetry`, 
      `$changed` = `$changed`, 
      `$composer` = p0, 
      `$force` = p1,
    )
  }
}
