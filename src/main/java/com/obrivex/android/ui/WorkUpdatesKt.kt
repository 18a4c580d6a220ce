package com.obrivex.android.ui

import com.obrivex.android.platform.AppVersionRecord
import com.obrivex.android.platform.CommunityPostSummary
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.formatContentTime

// Merges version records with update posts. A version that already has a formal release post
// is dropped. Pinned entries come first, then everything by date, newest first.
fun mergeWorkUpdates(versions: List<AppVersionRecord>, posts: List<CommunityPostSummary>): List<WorkUpdateEntry> {
    // Trimmed on both sides, so stray whitespace can't keep a version beside its release post.
    val formalVersionNames = posts
        .filter { it.formalType == "FORMAL_RELEASE" }
        .map { it.sourceVersionName.trim() }
        .toSet()
    val orderedPosts = orderPinnedWorkUpdates(posts.distinctBy { it.id })
    val versionEntries = versions
        .distinctBy { it.versionName }
        .filter { !formalVersionNames.contains(it.versionName.trim()) }
        .map { WorkUpdateEntry(it) }
    val postEntries = orderedPosts.map { WorkUpdateEntry(post = it) }
    return (versionEntries + postEntries).sortedWith(
        compareByDescending<WorkUpdateEntry> { it.post?.pinned == true }
            .thenByDescending { workUpdateSortKey(it.date) }
    )
}

// Normalises a date to "yyyy-MM-dd HH:mm"; anything unparseable gets the highest possible key.
private fun workUpdateSortKey(value: String): String {
    var key = formatContentTime(value).replace('/', '-').replace('T', ' ')
    if (Regex("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2})?").matches(key)) {
        if (key.length == 10) {
            // Pads a date-only key, so "2024-05-01" compares as "2024-05-01 00:00" instead of
            // below it.
            key += " 00:00"
        }
    } else {
        key = "\uffff"
    }
    return key
}

// Keeps only the newest pinned update post pinned and moves it to the front.
fun orderPinnedWorkUpdates(posts: List<CommunityPostSummary>): List<CommunityPostSummary> {
    val latestPinned = posts
        .filter { it.postType == CommunityPostType.UPDATE && it.pinned }
        .maxWithOrNull(compareBy<CommunityPostSummary> { it.createdAt }.thenBy { it.id })
        ?: return posts
    return listOf(latestPinned) + posts
        .filter { it.id != latestPinned.id }
        .map { post ->
            if (post.postType == CommunityPostType.UPDATE && post.pinned) post.copy(pinned = false) else post
        }
}
