package com.obrivex.android.ui

import com.obrivex.android.platform.BulletCommentPage

/** 当前页有记录且仍有未读记录时才允许继续追加。 */
internal fun BulletCommentPage.hasNextCommentPage(): Boolean = records.isNotEmpty() && page.toLong() * size < total

/** 评论审核状态对应的提示文字；已公开时为空字符串。 */
internal fun commentModerationLabel(status: String): String = when (status.uppercase()) {
    "PUBLISHED" -> ""
    "APPROVED" -> "待公开"
    "REJECTED" -> "未通过"
    "WITHDRAWN", "DELETED" -> "已撤回"
    else -> "审核中"
}
