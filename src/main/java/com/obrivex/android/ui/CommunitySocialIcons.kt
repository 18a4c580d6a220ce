/*
 * Holds fixed icon vectors and colours for the community's like and comment marks, with no state
 * beyond these values.
 */
package com.obrivex.android.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ThumbUp
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.ThumbUp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** The community's like and comment icons with the like's active and inactive tints. */
internal object CommunitySocialIcons {
    /**
     * The filled and outlined thumbs are the same Material glyph in two styles.
     */
    val thumbFilled: ImageVector = Icons.Filled.ThumbUp
    val thumbOutline: ImageVector = Icons.Outlined.ThumbUp
    val comment: ImageVector = Icons.Outlined.ChatBubbleOutline
    val activeColor = Color(0xFFFF4E3B)
    val inactiveColor = Color(0xFF8B9098)
}
