/*
 * Loads an existing post from the server into the composer for editing. loadEditPost sets the
 * loading and error states around the api.edit request, and remoteDraft turns the returned
 * CommunityPost into a MobilePostDraft that replaces the current draft.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost

import java.util.concurrent.CancellationException

internal suspend fun loadEditPost(
    editPostId: String,
    api: ComposerRequests,
    accountId: String,
    loadingPost: MutableState<Boolean>,
    postLoadError: MutableState<String>,
    draft: MutableState<MobilePostDraft>,
    documentSession: MutableIntState,
    notice: MutableState<String>,
) {
    // A blank id means there is nothing to edit, so the function returns without changing any
    // loading or error state.
    if (editPostId.isBlank()) return
    loadingPost.value = true
    postLoadError.value = ""
    try {
        draft.value = remoteDraft(api.edit(editPostId, accountId))
        // Increments the counter only after a successful load, so code that watches it can treat
        // the loaded post as a new document.
        documentSession.intValue += 1
        notice.value = "已载入当前可编辑内容；提交修改后由服务端审核"
    } catch (error: CancellationException) {
        // Rethrows cancellation so the coroutine still stops, instead of the general catch below
        // reporting it as a load failure.
        throw error
    } catch (error: Exception) {
        postLoadError.value = error.message ?: "帖子加载失败"
    } finally {
        // Clears the flag whether the load succeeded, failed or was cancelled.
        loadingPost.value = false
    }
}

/** The composer's draft of a post loaded from the server; its destination is locked once it has left drafts. */
internal fun remoteDraft(post: CommunityPost): MobilePostDraft = MobilePostDraft(
    remoteId = post.id,
    title = post.title,
    originalHtml = post.content,
    tags = post.tags.joinToString("，") { it.name },
    appId = post.appId,
    workName = post.workName,
    postType = post.postType,
    exchangeSection = post.exchangeSection,
    lockedDestination = post.status != CommunityModerationStatus.DRAFT,
    formalType = post.formalType,
    expectedContentRevision = post.contentRevision,
    excerpt = post.excerpt,
    coverUrl = post.thumbnailUrl,
)
