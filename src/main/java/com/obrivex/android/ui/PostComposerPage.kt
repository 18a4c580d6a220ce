/*
 * Carries what a post composer page needs, including its close callback.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityPostType

internal class PostComposerPage(
    val accountId: String, val workId: String, val type: CommunityPostType,
    val editPostId: String, val close: () -> Unit,
)
