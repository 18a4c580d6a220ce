package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.lifecycle.viewmodel.compose.viewModel
import com.obrivex.android.platform.DEFAULT_WEB_ORIGIN

/**
 * Shares a post through the system's share sheet: its title and web link ([DEFAULT_WEB_ORIGIN]/
 * community/<id>, the path the app opens a post by); a share completed in the sheet is counted
 * at the server.
 */
@Composable
internal fun rememberCommunityPostShare(postId: String, title: String): () -> Unit {
    val vm: AppViewModel = viewModel()
    return remember(vm, postId, title) {
        { shareText("${title.trim()} $DEFAULT_WEB_ORIGIN/community/$postId".trim(), vm.communityShareRecorder(postId)) }
    }
}
