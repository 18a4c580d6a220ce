/*
 * Holds the observable state of a public author page: the works list, a posts tab with paging
 * fields, loading and error flags, and a detail toggle.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostSummary

class PublicAuthorContentState {
    var allWorks by mutableStateOf<List<AppListing>?>(null)
    var postsSelected by mutableStateOf(false)
    var posts by mutableStateOf<List<CommunityPostSummary>>(emptyList())
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var loaded by mutableStateOf(false)
    var hasMore by mutableStateOf(true)
    /**
     * A plain field, not snapshot state, so changing only the cursor never triggers recomposition.
     */
    var cursor: String? = null
    var request by mutableStateOf(0)
    var detailOpen by mutableStateOf(false)
}
