/*
 * Carries a comment's text, optional parent id, image and mention lists.
 */
package com.obrivex.android.ui

internal class WorkCommentSubmission(
    val text: String,
    val parentId: String?,
    val images: List<String> = emptyList(),
    val mentionIds: List<String> = emptyList(),
)
