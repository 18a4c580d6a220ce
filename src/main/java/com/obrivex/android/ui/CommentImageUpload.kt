/*
 * Packages an image transfer and a progress callback as a suspend function that uploads through
 * the given PlatformApi and returns its string result.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.PlatformApi

internal class CommentImageUpload(
    private val transfer: CommentImageTransfer,
    private val progress: (Int, String?) -> Unit,
) : suspend (PlatformApi) -> String {
    override suspend fun invoke(api: PlatformApi): String =
        api.uploadCommentImage(transfer, progress)
}
