package com.obrivex.android.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import com.obrivex.android.platform.AppListing

/**
 * The stack of work pages opened over the Home feed (detail, author), as Compose state so the
 * screen recomposes when a page opens or closes. An empty stack shows the feed.
 */
class HomeWorkNavigationController {
    private val stack = mutableStateOf<List<HomeWorkPage>>(emptyList())

    val current: State<HomeWorkPage?> = derivedStateOf { stack.value.lastOrNull() }

    val currentPage: HomeWorkPage?
        get() = current.value

    /** Opens the work's detail; false when that page is already the one shown. */
    fun openDetail(listing: AppListing): Boolean = push(HomeWorkPage.Detail(listing))

    /** Opens the work's author page; false when that page is already the one shown. */
    fun openAuthor(listing: AppListing): Boolean = push(HomeWorkPage.Author(listing))

    /** Closes the page shown; returns the page now shown, or null when back on the feed. */
    fun back(): HomeWorkPage? {
        stack.value = stack.value.dropLast(1)
        return stack.value.lastOrNull()
    }

    fun clear() {
        stack.value = emptyList()
    }

    /** Replaces the whole stack with the work's detail, as when a work is opened from elsewhere. */
    fun resetToDetail(listing: AppListing) {
        stack.value = listOf(HomeWorkPage.Detail(listing))
    }

    private fun push(page: HomeWorkPage): Boolean {
        if (stack.value.lastOrNull() == page) return false
        stack.value = stack.value + page
        return true
    }
}
