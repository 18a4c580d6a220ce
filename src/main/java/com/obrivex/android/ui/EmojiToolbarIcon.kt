/*
 * Draws a 26dp toolbar icon that uses its label as the content description. Only the icon labelled
 * "表情" takes the highlight tint, and only while selectingEmoji is true; every other case gets the
 * neutral tint.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

@Composable
private fun EmojiToolbarIcon(
    icon: ImageVector,
    label: String,
    selectingEmoji: MutableState<Boolean>
) {
    Icon(
        icon,
        label,
        Modifier.size(26.dp),
        tint = Color(
            if (label == "表情" && selectingEmoji.value) {
                // Reading selectingEmoji.value here makes the icon recompose when the picker
                // toggles.
                0xFFFF8A28
            } else {
                0xFF55575B
            }
        )
    )
}
