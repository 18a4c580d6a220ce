/*
 * Points to one comment on one page, with a request number.
 */
package com.obrivex.android.ui

data class NotificationCommentFocus(val pageId: String, val commentId: String, val request: Long)
