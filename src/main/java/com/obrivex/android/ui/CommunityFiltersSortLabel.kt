/*
 * Draws one sort option's label, emphasized when its value is the selected sort.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.obrivex.android.platform.CommunitySort

internal class CommunityFiltersSortLabel(
  private val selectedSort: CommunitySort,
  private val value: CommunitySort,
  private val label: String,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // The selected option gets semibold weight and conceptOrange; the others get normal weight and
    // a fixed color.
    Text(
      text = label,
      fontWeight = if (selectedSort == value) FontWeight.SemiBold else FontWeight.Normal,
      color = if (selectedSort == value) conceptOrange else Color(0xFF555B65),
    )
  }
}
