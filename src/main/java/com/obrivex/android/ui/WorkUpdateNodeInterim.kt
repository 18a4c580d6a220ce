// Interim, to delete when ui/WorkUpdates.kt (the browse-work part, which holds the real
// WorkUpdateNode with this signature) comes into the build: until then a work's update posts
// are drawn as feed cards, so the community feed (ItemsIndexedContent) compiles and runs.
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import com.obrivex.android.platform.CommunityPostSummary

@Composable
fun WorkUpdateNode(
    post: CommunityPostSummary,
    onRead: () -> Unit,
    onLike: () -> Unit = {},
    likeEnabled: Boolean = false,
    onMore: () -> Unit = {},
    onComment: () -> Unit = onRead,
    currentVersion: Boolean = false,
    footerOnly: Boolean = false,
    ownerId: String = "",
    showTimeline: Boolean = true
) {
    CommunityPostFeedCard(post, showTimeline, false, onRead, null, onMore, likeEnabled, onLike)
}
