package com.obrivex.android.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object BottomNavigationSizing {
    /**
     * The line height is 4/3 of the font size.
     */
    val label = TextStyle(fontSize = 14.457831.sp, fontWeight = FontWeight.Medium, lineHeight = 19.27711.sp)
}
