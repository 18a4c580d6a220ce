package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.Category
import com.obrivex.android.platform.UserSocialProfile

/**
 * The Home page's browse mode: one list with the browse header, the category chips and the empty
 * state, drawn while the category feed has nothing to show.
 */
@Composable
internal fun homeStoreHomeBrowseContent(
    categories: List<Category>,
    authors: List<UserSocialProfile>,
    selectedCategoryId: String?,
    showingFollowing: Boolean,
    loading: Boolean,
    error: String?,
    elevation: Float,
    onSearch: () -> Unit,
    onSelectFeed: (Boolean) -> Unit,
    onSelectCategory: (String?) -> Unit,
    onSelectAuthor: (String?) -> Unit,
    onRetry: () -> Unit,
    onLoadMore: () -> Unit,
) {
    Surface(Modifier.fillMaxSize(), color = AppPalette.canvas, tonalElevation = elevation.dp) {
        LazyColumn(Modifier.fillMaxSize().statusBarsPadding(), contentPadding = PaddingValues(bottom = 18.dp)) {
            HomeBrowseLazyContent(
                categories, showingFollowing, loading, error, onSearch, onSelectFeed, onRetry,
                selectedCategoryId, onSelectCategory, authors, onSelectAuthor, onLoadMore,
            )(this)
        }
    }
}

/** The browse list's items: the header, the category row (the "all" chip for no category) and the empty state. */
internal fun homeStoreHomeBrowseLazyContent(
    categories: List<Category>,
    showingFollowing: Boolean,
    loading: Boolean,
    error: String?,
    onSearch: () -> Unit,
    onSelectFeed: (Boolean) -> Unit,
    onRetry: () -> Unit,
    selectedCategoryId: String?,
    onSelectCategory: (String?) -> Unit,
    authors: List<UserSocialProfile>,
    onSelectAuthor: (String?) -> Unit,
    onLoadMore: () -> Unit,
    scope: LazyListScope,
) = with(scope) {
    item(key = "home_header") {
        HomeBrowseHeaderItem(showingFollowing, loading, error, onSearch, onSelectFeed, onRetry)(this)
    }
    // As in homeStoreHomeBrowseFeed, an "all" category is left out: the row has its own chip.
    homeBrowseCategoryRowContent(
        selectedCategoryId.orEmpty(),
        categories.filterNot { it.id.equals("all", ignoreCase = true) || it.code.equals("all", ignoreCase = true) || it.name == "全部" },
    ) { id -> onSelectCategory(id.ifBlank { null }) }
    homeBrowseEmptyContent(showingFollowing, error, onRetry)
}

@Composable
internal fun HomeBrowseAllCategoryContent(selected: Boolean, onClick: () -> Unit) =
    homeStoreHomeCategoryChip("全部", selected, onClick)

@Composable
internal fun HomeBrowseCategoryItemContent(category: Category, selected: Boolean, onClick: () -> Unit) =
    homeStoreHomeCategoryChip(category.name, selected, onClick)

/** The round badge's icon over the browse mode's empty state. */
@Composable
internal fun homeStorePlaceholderIcon() =
    Icon(Icons.Default.LocalFireDepartment, contentDescription = null, modifier = Modifier.padding(14.dp).size(28.dp), tint = AppPalette.accent)
