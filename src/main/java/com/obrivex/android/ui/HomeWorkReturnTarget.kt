package com.obrivex.android.ui

/**
 * Where to return to after leaving a child page opened from home.
 */
sealed interface HomeWorkReturnTarget {
    data class CreatorStudio(val tab: Tab, val section: CreatorStudioSection) : HomeWorkReturnTarget

    data class AuthorProfile(val tab: Tab, val authorId: String) : HomeWorkReturnTarget

    /**
     * Holds only the tab, for returns that need no child page state.
     */
    data class TabPage(val tab: Tab) : HomeWorkReturnTarget
}
