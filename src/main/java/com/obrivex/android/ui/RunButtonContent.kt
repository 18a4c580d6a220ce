/*
 * Draws the run button's inner row: the action icon, an 8.dp gap and a single-line label in the
 * given content color. The label text depends only on whether both actions are unavailable.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RunButtonContent(bothActionsUnavailable: Boolean, runButtonContentColor: Color) {
    // Unlike the download button's row, this half-pixel shift to the right is always applied.
    Row(
        Modifier.graphicsLayer { translationX = 0.5f },
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        WorkDetailActionIcon()
        Spacer(Modifier.width(8.dp))
        // If both actions are unavailable, the label says the game can only be played on desktop;
        // otherwise it offers online play. maxLines keeps either text on one line.
        Text(
            text = if (bothActionsUnavailable) "该游戏只能在桌面端游玩" else "在线游玩",
            color = runButtonContentColor,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
            lineHeight = 20.sp,
            maxLines = 1,
        )
    }
}
