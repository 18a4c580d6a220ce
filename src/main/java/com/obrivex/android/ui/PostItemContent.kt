package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.formatContentTime

import kotlinx.coroutines.CoroutineScope

/**
 * Row content for the lazy list of cloud posts. shownPage decides both how the row acts and
 * whether a submission notice follows it.
 */
private class PostItemContent(
    private val items: List<CommunityPost>,
    private val shownPage: ComposerPage,
    private val store: CommunityDraftStore,
    private val scope: CoroutineScope,
    private val api: ComposerRequests,
    private val accountId: String,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, UploadTrackingJob>,
    private val editor: CommunityDocumentEditorState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val cloudLoadingState: MutableState<String?>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val skipSaveState: MutableState<String?>,
    private val draftState: MutableState<MobilePostDraft?>,
    private val savedState: MutableState<String?>,
    private val saveErrorState: MutableState<String?>,
    private val noticeState: MutableState<String?>,
    private val cloudErrorState: MutableState<String?>,
    private val cloudGenerationState: MutableIntState,
    private val cloudJobState: MutableState<String?>,
    private val progress: SnapshotStateMap<String, CloudUploadProgress>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGenerationState: MutableIntState,
    private val explicitlySavedState: MutableState<Boolean>,
    private val documentSessionState: MutableIntState,
    private val receiptState: MutableState<CommunityPublishReceipt?>,
    private val navigatingBackState: MutableState<Boolean>,
    private val pageState: MutableState<ComposerPage>,
    private val errorState: MutableState<String?>,
    private val viewedPostState: MutableState<CommunityPost?>,
    private val recordReturnState: MutableState<Boolean>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val post = items[index]
        // A blank updatedAt falls back to createdAt for the shown time. Only DRAFT posts get the
        // cloud-draft label; every other status shows an empty label.
        ComposerDraftRow(
            post.title, post.content,
            formatContentTime(post.updatedAt.ifBlank { post.createdAt }),
            if (post.status == CommunityModerationStatus.DRAFT) "云端草稿" else "",
            remember(
                shownPage, store, scope, api, accountId, uploadAttempts, jobs, post,
                editor, focusManager, keyboard,
            ) {
                // Rebuilt only when a remember key changes, such as shownPage, post, editor or
                // keyboard. The state holders are not keys, so replacing one alone keeps the
                // action built with the old holder.
                CloudPostAction(
                    shownPage, post, cloudLoadingState, scope, suppressDisposeSave,
                    store, skipSaveState, draftState, savedState, saveErrorState, noticeState,
                    cloudErrorState, cloudGenerationState, api, accountId, cloudJobState,
                    uploadAttempts, jobs, progress, failures, uploadGenerationState,
                    explicitlySavedState, documentSessionState, receiptState,
                    navigatingBackState, pageState, errorState, viewedPostState,
                    recordReturnState, editor, focusManager, keyboard,
                )
            },
        )
        // The moderation notice appears only on the POSTS page. It is built from post.id and
        // post.status on every recomposition.
        if (shownPage == ComposerPage.POSTS) {
            CommunitySubmissionNotice(CommunitySubmission(post.id, post.status), true)
        }
    }
}
