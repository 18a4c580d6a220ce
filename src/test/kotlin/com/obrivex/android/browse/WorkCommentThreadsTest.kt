/*
 * Builds four comments in memory and checks workCommentThreads without any UI: roots a and b, r1
 * replying to a, and r2 replying to r1, with only r1 carrying the author flag. Likes and dates are
 * picked so that ordering by likes and ordering by time give different root orders.
 */
package com.obrivex.android.browse

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.ui.workCommentThreads
import org.junit.Assert.assertEquals
import org.junit.Test

/** The comment list's threads: sorting by heat or time, replies under their root, author-only. */
class WorkCommentThreadsTest {
    /**
     * Only id, date, parent, likes and the author flag vary; the flag is the ninth positional
     * argument and the date the tenth.
     */
    private fun comment(id: String, at: String, parent: String = "", likes: Long = 0, author: Boolean = false) =
        BulletComment(id, "w", "u-$id", "", "n-$id", "", "text $id", false, author, at, parentCommentId = parent, likeCount = likes)

    private val comments = listOf(
        comment("a", "2026-01-01", likes = 1),
        comment("b", "2026-01-02", likes = 5),
        comment("r1", "2026-01-03", parent = "a", likes = 0, author = true),
        comment("r2", "2026-01-04", parent = "r1", likes = 2),
    )

    @Test
    fun hotRanksRootsByLikesAndKeepsRepliesOfRepliesUnderTheirRoot() {
        val threads = workCommentThreads(comments, order = WorkCommentOrder.HOT)
        // By heat, b with 5 likes leads a with 1, even though b is only a day newer.
        assertEquals(listOf("b", "a"), threads.map { it.root.id })
        // r2 answers r1, not a, yet sits in a's thread; r2 (2 likes, 01-04) comes before r1 (0
        // likes, 01-03).
        assertEquals(listOf("r2", "r1"), threads[1].replies.map { it.id })
        // Reversed, LATEST reads a, b, so newest first puts b (01-02) ahead of a (01-01).
        assertEquals(listOf("a", "b"), workCommentThreads(comments, order = WorkCommentOrder.LATEST).map { it.root.id }.reversed())
    }

    @Test
    fun authorOnlyKeepsAThreadForItsAuthorReplyAlone() {
        // Only r1 has the author flag, so only its root a survives, and r2 is dropped even though
        // it sits under r1.
        val threads = workCommentThreads(comments, authorOnly = true, order = WorkCommentOrder.LATEST)
        assertEquals(listOf("a"), threads.map { it.root.id })
        assertEquals(listOf("r1"), threads.single().replies.map { it.id })
    }
}
