/*
 * Publishes a PostComposerPage to the view model's shared navigation state instead of drawing UI:
 * MobilePostComposer sets the page when it enters composition and clears it on disposal.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.rememberUpdatedState
import com.obrivex.android.platform.CommunityPostType

val LocalPageBackEnabled: ProvidableCompositionLocal<Boolean> = compositionLocalOf { true }

internal class PostComposerNavigation {
    var page by mutableStateOf<PostComposerPage?>(null)
}

@Composable
internal fun MobilePostComposer(
    vm: AppViewModel, accountId: String, initialWorkId: String, initialType: CommunityPostType,
    onClose: () -> Unit, editPostId: String = "",
) {
    // Holds the latest onClose, so the page calls it without the effect restarting.
    val currentOnClose = rememberUpdatedState(onClose)
    DisposableEffect(vm, accountId, editPostId) {
        val page = PostComposerPage(accountId, initialWorkId, initialType, editPostId) { currentOnClose.value() }
        vm.postComposerNavigation.page = page
        // The identity check clears only this page and leaves any page published by another effect
        // in place.
        onDispose { if (vm.postComposerNavigation.page === page) vm.postComposerNavigation.page = null }
    }
}
