/*
 * Shows a post's overflow menu as a dropdown whose visibility is read from postMenuOpen, and
 * passes every constructor value on to PostMenuItems unchanged. The three MutableState holders are
 * passed by reference, so anything PostMenuItems writes to them is visible to whoever owns them.
 */
package com.obrivex.android.ui

import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.CommunityPost

/**
 * Holds one render's snapshot of the plain values (ownership, deleting flag, viewer id), while
 * menu, error and confirmation state stay live through MutableState.
 */
@Suppress("FunctionName")
internal class CommunityPostMenuContent(
    private val postMenuOpen: MutableState<Boolean>,
    private val postOwnedByViewer: Boolean,
    private val post: CommunityPost,
    private val viewerUserId: String?,
    private val onEdit: () -> Unit,
    private val deletingPost: Boolean,
    private val postDeletionError: MutableState<String?>,
    private val confirmPostDeletion: MutableState<Boolean>,
    private val onReportPost: () -> Unit,
) {
    @Composable
    operator fun invoke() {
        // Tapping outside or pressing back only sets postMenuOpen to false, which hides the menu
        // on the next recomposition.
        DropdownMenu(
            expanded = postMenuOpen.value,
            onDismissRequest = { postMenuOpen.value = false },
            containerColor = Color.White,
            tonalElevation = 0.dp,
        ) {
            PostMenuItems(
                postOwnedByViewer = postOwnedByViewer,
                post = post,
                viewerUserId = viewerUserId,
                postMenuOpen = postMenuOpen,
                onEdit = onEdit,
                deletingPost = deletingPost,
                postDeletionError = postDeletionError,
                confirmPostDeletion = confirmPostDeletion,
                onReportPost = onReportPost,
            )
        }
    }
}
