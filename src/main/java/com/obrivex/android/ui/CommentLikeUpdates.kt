/*
 * Keeps local like results so that rows from a load started before a like was confirmed still show
 * that like. Callers take snapshot() when a load starts, and merge() later compares it with each
 * receipt's revision.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityComment

internal class CommentLikeUpdates {
    private data class Receipt(val revision: Long, val active: Boolean, val count: Long)
    private var revision = 0L
    private val receipts = mutableMapOf<String, Receipt>()

    fun snapshot() = revision
    fun clear() {
        receipts.clear()
        revision += 1
    }

    fun confirm(id: String, active: Boolean, count: Long) {
        revision += 1
        receipts[id] = Receipt(revision, active, count)
    }

    fun merge(row: BulletComment, started: Long): BulletComment {
        val receipt = receipts[row.id] ?: return row
        // For example, a load starts at snapshot 3 and a like is then confirmed as revision 4.
        // Since 4 is greater than 3, the stored count and active flag override the row.
        return if (receipt.revision > started) row.copy(likeCount = receipt.count, likedByMe = receipt.active)
        else row
    }

    fun merge(row: CommunityComment, started: Long): CommunityComment {
        val receipt = receipts[row.id] ?: return row
        return if (receipt.revision > started) row.copy(likeCount = receipt.count, likedByMe = receipt.active)
        else row
    }
}
