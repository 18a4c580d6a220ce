/*
 * Shows a post summary's category name as a small padded text label; an instance is itself a
 * no-argument composable, so it can fill a content slot.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPostSummary

internal class CommunityFeaturedPostCategory(
  private val post: CommunityPostSummary,
) : @Composable () -> Unit {
  @Composable
  override fun invoke() {
    // Blank or whitespace-only names fall back to a fixed label.
    Text(
      text = post.category.name.ifBlank { "交流" },
      modifier = Modifier.padding(horizontal = 9.dp, vertical = 4.dp),
      color = MaterialTheme.colorScheme.onSecondaryContainer,
      fontSize = 11.sp,
      fontWeight = FontWeight.Medium,
    )
  }
}
