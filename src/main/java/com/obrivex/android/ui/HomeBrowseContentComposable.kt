/*
 * Wraps the home browse screen's data, flags and callbacks in an object that can be passed
 * wherever a no-argument composable is expected. Every value is captured at construction, and
 * invoke forwards them unchanged to homeStoreHomeBrowseContent.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.UserSocialProfile

internal class HomeBrowseContentComposable(
    private val categories: List<Category>,
    private val authors: List<UserSocialProfile>,
    private val selectedCategoryId: String?,
    private val showingFollowing: Boolean,
    private val loading: Boolean,
    private val error: String?,
    private val elevation: Float,
    private val onSearch: () -> Unit,
    private val onSelectFeed: (Boolean) -> Unit,
    private val onSelectCategory: (String?) -> Unit,
    private val onSelectAuthor: (String?) -> Unit,
    private val onRetry: () -> Unit,
    private val onLoadMore: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Arguments are passed by position, so changing the order here or in the callee can
        // silently swap values of the same type, such as onSearch, onRetry and onLoadMore.
        homeStoreHomeBrowseContent(categories, authors, selectedCategoryId, showingFollowing, loading, error, elevation, onSearch, onSelectFeed, onSelectCategory, onSelectAuthor, onRetry, onLoadMore)
    }
}
