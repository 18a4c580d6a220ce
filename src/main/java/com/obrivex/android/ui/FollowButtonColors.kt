/*
 * Fixed colors for the follow button, picked by whether the item is already followed.
 */
package com.obrivex.android.ui

import androidx.compose.ui.graphics.Color

object FollowButtonColors {
    val active = Color(0xFFFF2E56)
    val following = Color(0xFFF0F0F0)
    val followingText = Color(0xFF888888)
    val followingIndicator = Color(0xFF22C55E)

    /**
     * Pair with content() for the same flag so the text matches its background.
     */
    fun background(followed: Boolean): Color = if (followed) following else active

    fun content(followed: Boolean): Color = if (followed) followingText else Color.White
}
