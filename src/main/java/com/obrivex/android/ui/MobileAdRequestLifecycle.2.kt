package com.obrivex.android.ui

// True when the creative covers at least three quarters of the screen height.
fun splashCreativeFits(creativeHeight: Int, screenHeight: Int): Boolean {
    // Long math avoids Int overflow. Example: 1200 on 1600 gives 4800 >= 4800, so it fits.
    return screenHeight > 0 && creativeHeight > 0 && creativeHeight.toLong() * 4L >= screenHeight.toLong() * 3L
}
