/*
 * Captures what is needed to fill the discover screen's lazy list, including observable State
 * holders. It hands all of it to discoverScreenListContent together with the LazyListScope
 * supplied on invoke.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.Category

class SimpleScreensLambda78(
    private val listing: AppListing?,
    private val loading: Boolean,
    private val featured: List<AppListing>,
    private val categories: List<Category>,
    private val onMenu: () -> Unit,
    private val onSearch: () -> Unit,
    private val onOpenStore: (AppListing) -> Unit,
    private val categoryIdState: State<String>,
    private val featuredState: State<AppListing?>,
    private val model: AppViewModel,
    private val isSearchOpen: MutableState<Boolean>,
) : Function1<LazyListScope?, Unit> {

    /**
     * The State and MutableState holders are passed rather than their current values. So
     * discoverScreenListContent reads categoryIdState, featuredState and isSearchOpen when it
     * runs, not when this object was built. The scope may be null and is passed on as is.
     */
    override operator fun invoke(p1: LazyListScope?) =
        discoverScreenListContent(
            this.listing, this.loading, this.featured, this.categories, this.onMenu,
            this.onSearch, this.onOpenStore, this.categoryIdState, this.featuredState,
            this.model, this.isSearchOpen, p1)
}
