package com.obrivex.android.ui

/**
 * File-private, so only code in this file can use these modes.
 */
private enum class HomeFeedMode {
    Recommended,
    Selected,
    Following,
}
