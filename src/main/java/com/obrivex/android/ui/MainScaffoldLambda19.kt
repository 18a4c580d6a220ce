/*
 * Stores the title, icon, flags, tint, modifier, click callback and three change ints for
 * mainScaffoldContent19 and, as a Function2 over Composer and Int, forwards them all to that
 * function whenever it is invoked, together with the Composer and Int passed in.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector

internal class MainScaffoldLambda19(
    private val `$title`: String,
    private val `$icon`: ImageVector,
    private val `$isSelected`: Boolean,
    private val `$isEnabled`: Boolean,
    private val `$showBadge`: Boolean,
    private val `$tint`: Long,
    private val `$modifier`: Modifier,
    private val `$showIcon`: Boolean,
    private val `$showText`: Boolean,
    private val `$isDisabled`: Boolean,
    private val `$isCompact`: Boolean,
    private val `$onClick`: () -> Unit,
    private val `$changed`: Int,
    private val `$changed1`: Int,
    private val `$changed2`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The tint is held as a Long and forwarded as it is, and the Int argument p1 is passed through
   * as force rather than being merged into any of the stored change ints.
   */
  override operator fun invoke(p0: Composer, p1: Int) {
    mainScaffoldContent19(
      `$title` = `$title`, 
      `$icon` = `$icon`, 
      `$isSelected` = `$isSelected`, 
      `$isEnabled` = `$isEnabled`, 
      `$showBadge` = `$showBadge`, 
      `$tint` = `$tint`, 
      `$modifier` = `$modifier`, 
      `$showIcon` = `$showIcon`, 
      `$showText` = `$showText`, 
      `$isDisabled` = `$isDisabled`, 
      `$isCompact` = `$isCompact`, 
      `$onClick` = `$onClick`, 
      `$changed` = `$changed`, 
      `$changed1` = `$changed1`, 
      `$changed2` = `$changed2`, 
      `$composer` = p0, 
      `$force` = p1,
    )
  }
}
