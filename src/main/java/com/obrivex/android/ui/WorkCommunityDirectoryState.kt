/*
 * Holds observable state for a community directory grid: search query, following filter, loaded
 * communities, current page, a more flag, grid scroll position and covers keyed by string.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.obrivex.android.platform.WorkCommunity

internal class WorkCommunityDirectoryState {
    var query by mutableStateOf("")
    var following by mutableStateOf(false)
    var values by mutableStateOf<List<WorkCommunity>>(emptyList())
    var page by mutableStateOf(0)
    var more by mutableStateOf(false)
    /**
     * A plain field, so changing it does not trigger recomposition.
     */
    var loadedKey: List<Any>? = null
    val listState = LazyStaggeredGridState()
    val covers = mutableStateMapOf<String, String>()
}
