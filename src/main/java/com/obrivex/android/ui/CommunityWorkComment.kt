/*
 * Converts a community comment into the BulletComment type for the given post, passing the author
 * nickname twice and the status as its enum name.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityComment

fun CommunityComment.asWorkComment(postId: String): BulletComment = BulletComment(
    id,
    postId,
    author.id,
    author.nickname,
    author.nickname,
    author.avatarUrl,
    content,
    mineDeletable,
    isAuthor,
    createdAt,
    parentId,
    replyToNickname,
    status.name,
    likeCount,
    likedByMe,
    images,
    createdAtRaw,
)
