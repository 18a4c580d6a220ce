package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category

/*
 * The simpler Discover list's pieces, written from their calls in DiscoverCategoryContent,
 * SelectCategory, DiscoverFeaturedItem, DiscoverItemContent and SimpleScreensLambda78. Nothing in
 * the shell draws this list; Discover's tab is RealDiscoverScreen.
 */

/** The selected category's id held by the list's state. */
internal fun State<String?>.discoverScreenSelectedCategoryId(): String? = value

/** A category chip: the Home feed's chip. */
@Composable
internal fun DiscoveryCategoryChip(label: String, id: String, active: Boolean, onClick: () -> Unit) =
    homeStoreHomeCategoryChip(label, active, onClick)

/** The featured card: the Home feed's featured work. */
@Composable
internal fun DiscoveryFeaturedCard(listing: AppListing, onClick: () -> Unit) =
    homeStoreHomeFeaturedWork(listing, onClick)

/** A work's row: the Home feed's work row. */
@Composable
internal fun DiscoveryWorkRow(listing: AppListing, onClick: () -> Unit) =
    homeStoreHomeWorkRow(listing, onClick)

/** The list: header, category chips, the featured work, a spinner while loading, then the works. */
internal fun discoverScreenListContent(
    listing: AppListing?,
    loading: Boolean,
    featured: List<AppListing>,
    categories: List<Category>,
    onMenu: () -> Unit,
    onSearch: () -> Unit,
    onOpenStore: (AppListing) -> Unit,
    categoryIdState: State<String>,
    featuredState: State<AppListing?>,
    model: AppViewModel,
    isSearchOpen: MutableState<Boolean>,
    scope: LazyListScope?,
) {
    scope ?: return
    scope.item { DiscoverHeaderItem(onMenu, onSearch)(this) }
    scope.item {
        LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            items(categories.size) { DiscoverCategoryContent(categories, model, categoryIdState)(this, it) }
        }
    }
    featuredState.value?.let { scope.item { DiscoverFeaturedItem(it, onOpenStore)(this) } }
    if (loading) scope.item { RealDiscoveryLoadingMore() }
    scope.items(featured.size) { rememberDiscoveryItemContent(featured, onOpenStore)(this, it) }
}
