/*
 * Wraps a comment image upload and its progress callback in a community request, returning that
 * request's String result.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommentImageTransfer

internal class CommentImageRequest(private val vm: AppViewModel) {
    suspend operator fun invoke(transfer: CommentImageTransfer, progress: (Int, String?) -> Unit): String =
        vm.communityRequest(
            true,
            CommentImageUpload(transfer, progress),
        )
}
