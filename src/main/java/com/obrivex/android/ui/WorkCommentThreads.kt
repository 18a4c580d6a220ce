/*
 * Groups a flat comment list into threads of a root and its replies. workCommentThreads keeps the
 * first comment per id, resolves each comment's root by following parent links, orders the roots
 * by the chosen order, then builds each thread with createWorkCommentThread, which sorts replies
 * and applies the author-only filter.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.WorkCommentOrder
import com.obrivex.android.platform.rankedComments

internal fun workCommentThreads(
    comments: List<BulletComment>,
    authorOnly: Boolean = false,
    order: WorkCommentOrder = WorkCommentOrder.HOT,
): List<WorkCommentThread> {
    val distinct = comments
        .distinctBy(BulletComment::id)
    val byId = distinct.associateBy(BulletComment::id)
    val grouped = distinct.groupBy { comment ->
        comment.resolveRootCommentId(byId)
    }
    return grouped
        .keys
        .mapNotNull(byId::get)
        .let { roots ->
            when (order) {
                // groupBy keeps first-seen order, so MIXED lists roots as they first appear in the
                // input.
                WorkCommentOrder.MIXED -> roots
                WorkCommentOrder.HOT -> roots.rankedComments(
                    likes = BulletComment::likeCount,
                    createdAt = BulletComment::createdAt,
                )
                WorkCommentOrder.LATEST -> roots.sortedByDescending(BulletComment::createdAt)
            }
        }
        .mapNotNull { root ->
            createWorkCommentThread(
                root,
                grouped.getValue(root.id),
                authorOnly,
                order,
            )
        }
}

/**
 * Climbs parent links until the parent is absent from byId. Example: A's parent is B and B's
 * parent is A; the walk returns to A with path [A, B] and both group under the smaller id.
 */
private tailrec fun BulletComment.resolveRootCommentId(
    byId: Map<String, BulletComment>,
    path: List<String> = emptyList(),
): String {
    val cycleStart = path.indexOf(id)
    return if (cycleStart >= 0) {
        // A reply cycle has no real root; the smallest id in the cycle is used so the
        // grouping stays deterministic.
        path.drop(cycleStart).min()
    } else {
        (byId[parentCommentId] ?: return id).resolveRootCommentId(byId, path + id)
    }
}

/**
 * Replies are newest first except under HOT; in author-only mode a non-author root without author
 * replies yields null and its thread is dropped.
 */
private fun createWorkCommentThread(
    root: BulletComment,
    comments: List<BulletComment>,
    authorOnly: Boolean,
    order: WorkCommentOrder,
): WorkCommentThread? = WorkCommentThread(
        root = root,
        replies = comments
            .filterNot { comment -> comment.id == root.id }
            .let { replies ->
                if (order == WorkCommentOrder.HOT) {
                    replies.rankedComments(
                        likes = BulletComment::likeCount,
                        createdAt = BulletComment::createdAt,
                    )
                } else {
                    replies.sortedByDescending(BulletComment::createdAt)
                }
            }
            .let { replies ->
                if (!authorOnly) {
                    replies
                } else if (root.isAuthor) {
                    replies.filter(BulletComment::isAuthor)
                } else {
                    replies.takeIf { authorReply ->
                        authorReply.any(BulletComment::isAuthor)
                    }
                        ?.filter(BulletComment::isAuthor)
                        ?: return null
                }
            },
    )
