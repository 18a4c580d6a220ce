/*
 * Suspending action that records a view for the currently selected post through the view model.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.State
import com.obrivex.android.platform.CommunityPost

class RecordCommunityViewAction(
    private val vm: AppViewModel,
    private val selectedPost: State<CommunityPost?>,
) {
    suspend fun run() {
        // The selection is read when run; it throws NullPointerException if no post is selected.
        val post: CommunityPost = selectedPost.value!!
        vm.recordCommunityView(post.id)
    }
}
