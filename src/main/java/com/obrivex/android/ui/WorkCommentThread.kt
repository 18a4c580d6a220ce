/*
 * Pairs a root comment with the replies grouped under it.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.BulletComment

internal data class WorkCommentThread(
    val root: BulletComment,
    val replies: List<BulletComment>,
)
