/*
 * Fetches up to 30 comments on a post, starting from the given cursor, and runs the API call
 * inside the view model's readCommunityCommentPage block.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommunityComment
import com.obrivex.android.platform.CommunityPage
import com.obrivex.android.runtime.AppRuntime

internal suspend fun loadCommunityComments(viewModel: AppViewModel, runtime: AppRuntime, postId: String, cursor: String): CommunityPage<CommunityComment> = viewModel.readCommunityCommentPage { runtime.api.communityComments(postId, cursor, 30) }
