/*
 * Adds a single list item shown when the home browse list has nothing to display: a circular
 * placeholder icon, a heading, a detail line and a reload button. The heading depends on whether
 * the followed-creators view is active. The detail line shows the error message when one is given.
 * Tapping the reload button calls the supplied retry callback.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal fun LazyListScope.homeBrowseEmptyContent(
    showingFollowing: Boolean,
    error: String?,
    onRetry: () -> Unit,
) {
    item {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 32.dp, vertical = 68.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Surface(
                shape = CircleShape,
                color = AppPalette.accentSoft,
            ) {
                homeStorePlaceholderIcon()
            }
            Spacer(Modifier.height(12.dp))
            // One heading is used for the followed-creators view and another for the general view.
            androidx.compose.material3.Text(
                text = if (showingFollowing) "关注的创作者还没有新作品" else "这里暂时没有可展示的作品",
                color = AppPalette.textPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(5.dp))
            // A non-null error replaces the default hint and switches to the theme's error colour,
            // while null keeps the hint in the secondary text colour.
            androidx.compose.material3.Text(
                text = error ?: "换个分类看看，或稍后重新加载。",
                color = if (error == null) AppPalette.textSecondary else MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
            )
            Spacer(Modifier.height(16.dp))
            // The click is attached to the Surface, so the whole 40dp-high pill, not just the
            // label, triggers the retry.
            Surface(
                modifier = Modifier
                    .height(40.dp)
                    .noRippleClickable(onClick = onRetry),
                shape = AppCorners.card,
                color = AppPalette.accentSoft,
            ) {
                // The 96dp minimum width keeps the button from shrinking to the size of its short
                // label.
                androidx.compose.material3.Text(
                    text = "重新加载",
                    color = AppPalette.accent,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier
                        .fillMaxSize()
                        .defaultMinSize(minWidth = 96.dp)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                )
            }
        }
    }
}
