package com.obrivex.android.ui

/**
 * The home screen's feeds (HomeStoreScreen keeps the chosen one).
 */
internal enum class HomeFeedMode {
    Recommended,
    Selected,
    Following,
}
