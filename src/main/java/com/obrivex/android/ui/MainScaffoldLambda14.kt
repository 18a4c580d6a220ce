/*
 * Wraps a call to mainScaffoldContent14 as a function value: the constructor captures the tab,
 * key, callbacks, layout flags, modifier and three change ints, and each invocation passes all of
 * them unchanged, along with the Composer and Int it receives.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

internal class MainScaffoldLambda14(
    private val `$tab`: Tab,
    private val `$key`: Long,
    private val `$onTabSelected`: (Tab) -> Unit,
    private val `$onBack`: () -> Unit,
    private val `$isCompact`: Boolean,
    private val `$showRail`: Boolean,
    private val `$isExpanded`: Boolean,
    private val `$isDrawerOpen`: Boolean,
    private val `$modifier`: Modifier,
    private val `$showBadge`: Boolean,
    private val `$showLabel`: Boolean,
    private val `$isSelected`: Boolean,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * p0 becomes the composer argument and p1 the force argument; the captured fields are private
   * vals that nothing here reassigns, so repeated invocations send the same values.
   */
  override operator fun invoke(p0: Composer, p1: Int) {
    mainScaffoldContent14(
      `$tab` = `$tab`, 
      `$key` = `$key`, 
      `$onTabSelected` = `$onTabSelected`, 
      `$onBack` = `$onBack`, 
      `$isCompact` = `$isCompact`, 
      `$showRail` = `$showRail`, 
      `$isExpanded` = `$isExpanded`, 
      `$isDrawerOpen` = `$isDrawerOpen`, 
      `$modifier` = `$modifier`, 
      `$showBadge` = `$showBadge`, 
      `$showLabel` = `$showLabel`, 
      `$isSelected` = `$isSelected`, 
      `$changed` = `$changed`, 
      `$changed1` = `$changed1`, 
      `$changed2` = `$changed2`, 
      `$composer` = p0, 
      `$force` = p1,
    )
  }
}
