package com.obrivex.android.ui

import com.obrivex.android.platform.CommentMention
import com.obrivex.android.platform.PlatformApi

/**
 * Builds a deferred search. No request runs until a PlatformApi is supplied.
 */
internal fun commentMentionSearch(query: String, page: Int): suspend (PlatformApi) -> List<CommentMention> =
    { api -> api.searchCommentMentions(query, page) }
