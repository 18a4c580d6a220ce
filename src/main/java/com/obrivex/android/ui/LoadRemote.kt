/*
 * Fetches one post for editing and opens it in the composer as a local draft. It shares
 * cloudGeneration with loadCloud, so a newer load makes this result stale. Stale results touch
 * nothing, while the current load either opens the draft through openDraft or reports an error,
 * and then clears cloudLoading.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunitySubmission

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Job

internal suspend fun loadRemote(
    api: ComposerRequests,
    post: CommunityPost,
    accountId: String,
    generation: Int,
    cloudGeneration: MutableIntState,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    cloudJob: MutableState<Job?>,
    cloudLoading: MutableState<Boolean>,
    uploadAttempts: MutableMap<String, String>,
    jobs: MutableMap<String, Job>,
    progress: SnapshotStateMap<String, Pair<Int, String>>,
    failures: SnapshotStateMap<String, String>,
    uploadGeneration: MutableIntState,
    explicitlySaved: MutableState<MobilePostDraft>,
    documentSession: MutableIntState,
    receipt: MutableState<CommunitySubmission?>,
    navigatingBack: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
    error: MutableState<String>,
    cloudError: MutableState<String>,
) {
    try {
        // The post id and the account id are sent together, and the reply supplies every field of
        // the new draft.
        val remote = api.edit(post.id, accountId)
        // A newer load has started; drop this result.
        if (generation != cloudGeneration.intValue) return
        // Tags are joined with a full-width comma, so tags a and b become "a，b". The destination
        // is locked for any status other than DRAFT, and the server's content revision becomes the
        // draft's expected revision.
        openDraft(
            suppressDisposeSave, store, skipSave, draft, saved, saveError, notice, cloudGeneration,
            cloudJob, cloudLoading, uploadAttempts, jobs, progress, failures, uploadGeneration,
            explicitlySaved, documentSession, receipt, navigatingBack, page, error,
            MobilePostDraft(remoteId = remote.id, title = remote.title, originalHtml = remote.content, tags = remote.tags.joinToString("，") { it.name }, appId = remote.appId, workName = remote.workName, postType = remote.postType, exchangeSection = remote.exchangeSection, lockedDestination = remote.status != CommunityModerationStatus.DRAFT, formalType = remote.formalType, expectedContentRevision = remote.contentRevision, excerpt = remote.excerpt, coverUrl = remote.thumbnailUrl),
        )
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: Exception) {
        // A failure is shown only if this load is still current, and a fixed message is used when
        // the exception has none.
        if (generation == cloudGeneration.intValue) cloudError.value = exception.message ?: "帖子加载失败"
    } finally {
        // This also runs after the early return, where the generation check keeps a stale load
        // from clearing a newer load's flag.
        if (generation == cloudGeneration.intValue) cloudLoading.value = false
    }
}
