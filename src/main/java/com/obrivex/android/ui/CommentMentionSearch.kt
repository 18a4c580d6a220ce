/*
 * Turns a fixed query and page into suspend functions of PlatformApi, so the mention search runs
 * only once an API is supplied.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.PlatformApi

private class CommentMentionSearch(private val query: String, private val page: Int) : suspend (PlatformApi) -> List<CommentMention> {
    override suspend fun invoke(api: PlatformApi): List<CommentMention> {
        return api.searchCommentMentions(query, page)
    }
}

/**
 * Query and page are captured here; nothing is fetched until the returned lambda is invoked.
 */
internal fun commentMentionSearch(query: String, page: Int): suspend (PlatformApi) -> List<CommentMention> =
    { api -> api.searchCommentMentions(query, page) }
