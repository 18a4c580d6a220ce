/*
 * Immutable UI state: latest snapshot, loading flag and displayable error text.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CategoryTierSnapshot

data class DiscoveryCategoryState(
    val snapshot: CategoryTierSnapshot? = null,
    val loading: Boolean = false,
    val error: String? = null
)
