/*
 * Builds the home browse lazy list as a plain LazyListScope lambda rather than a composable. It
 * hands the captured categories, authors, feed state and callbacks to
 * homeStoreHomeBrowseLazyContent.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.UserSocialProfile

internal class HomeBrowseLazyContent(
    private val categories: List<Category>,
    private val showingFollowing: Boolean,
    private val loading: Boolean,
    private val error: String?,
    private val onSearch: () -> Unit,
    private val onSelectFeed: (Boolean) -> Unit,
    private val onRetry: () -> Unit,
    private val selectedCategoryId: String?,
    private val onSelectCategory: (String?) -> Unit,
    private val authors: List<UserSocialProfile>,
    private val onSelectAuthor: (String?) -> Unit,
    private val onLoadMore: () -> Unit,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // The receiving scope goes last, and the same-typed callbacks travel by position, so this
        // argument order must stay matched to the callee.
        homeStoreHomeBrowseLazyContent(categories, showingFollowing, loading, error, onSearch, onSelectFeed, onRetry, selectedCategoryId, onSelectCategory, authors, onSelectAuthor, onLoadMore, scope)
    }
}
