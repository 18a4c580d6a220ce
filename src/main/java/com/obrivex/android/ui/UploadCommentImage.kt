/*
 * Binds an image transfer and progress callback, then uploads through whichever platform API is
 * passed at call time.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.PlatformApi

class UploadCommentImage(
    private val transfer: CommentImageTransfer,
    private val progress: (Int, String) -> Unit,
) {
    suspend operator fun invoke(api: PlatformApi): String {
        return api.uploadCommentImage(transfer, progress)
    }
}
