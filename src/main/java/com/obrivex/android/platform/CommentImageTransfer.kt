/*
 * Holds the mutable upload state for one media file; persist does nothing until a caller assigns
 * it.
 */
package com.obrivex.android.platform

/** 评论图片的上传状态；checkpoint 通过 persist 保存进度。 */
class CommentImageTransfer(val file: CommunityMediaFile) {
    var accountVersion: Long? = null
    var transferred = false
    var assetId = ""
    var persist: () -> Unit = {}

    fun checkpoint() {
        persist()
    }
}
