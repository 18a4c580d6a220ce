/*
 * Runs a mention search for query and limit as a community request, returning its CommentMention
 * list.
 */
package com.obrivex.android.ui

import com.obrivex.android.platform.CommentMention

internal class CommentMentionRequest(private val vm: AppViewModel) {
    suspend operator fun invoke(query: String, limit: Int): List<CommentMention> =
        vm.communityRequest(true, commentMentionSearch(query, limit))
}
