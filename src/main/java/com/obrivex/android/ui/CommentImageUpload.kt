package com.obrivex.android.ui

import com.obrivex.android.platform.CommentImageTransfer
import com.obrivex.android.platform.PlatformApi

/**
 * Progress reports come straight from the upload call; the result is its returned string.
 */
private class CommentImageUpload(private val transfer: CommentImageTransfer, private val progress: (Int, String) -> Unit) : suspend (PlatformApi) -> String {
    override suspend fun invoke(api: PlatformApi): String {
        return api.uploadCommentImage(transfer, progress)
    }
}
