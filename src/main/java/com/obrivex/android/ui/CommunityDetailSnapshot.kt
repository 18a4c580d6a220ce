/*
 * Holds one immutable view of a post detail screen: the post with its loading and error state, and
 * its comments with their paging flags.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPost

private data class CommunityDetailSnapshot(
    val post: CommunityPost?,
    val loading: Boolean,
    val error: String?,
    val comments: List<CommunityComment>,
    val commentsLoading: Boolean,
    val commentsLoadingMore: Boolean,
    val commentsError: String?,
    val commentsHasMore: Boolean,
)
