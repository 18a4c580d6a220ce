/*
 * Draws each cloud post as a row in a lazy list and ties a tap on that row to CloudPostAction. On
 * the posts page, a tap opens the post's record page. On any other page, the tap calls loadRemote,
 * which loads the editable copy into the composer. loadRemote cancels the previous cloud job,
 * bumps a shared generation counter, raises the loading flag and launches the inner load on the
 * given scope. All composer state arrives as shared MutableState holders, so the actions write
 * straight into it. Posts-page rows also get a compact moderation notice.
 */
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import java.util.concurrent.CancellationException
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.unit.sp

/**
 * Used as lazy-list item content like DraftItemContent, but for server posts; itemScope is ignored
 * and index must be within items.
 */
internal class PostItemContent(
    private val items: List<CommunityPost>,
    private val shownPage: ComposerPage,
    private val store: CommunityDraftStore,
    private val scope: CoroutineScope,
    private val api: ComposerRequests,
    private val accountId: String,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val editor: CommunityDocumentEditorState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val cloudLoadingState: MutableState<Boolean>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val skipSaveState: MutableState<Boolean>,
    private val draftState: MutableState<MobilePostDraft>,
    private val savedState: MutableState<MobilePostDraft>,
    private val saveErrorState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val cloudErrorState: MutableState<String>,
    private val cloudGenerationState: MutableIntState,
    private val cloudJobState: MutableState<Job?>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGenerationState: MutableIntState,
    private val explicitlySavedState: MutableState<MobilePostDraft>,
    private val documentSessionState: MutableIntState,
    private val receiptState: MutableState<CommunitySubmission?>,
    private val navigatingBackState: MutableState<Boolean>,
    private val pageState: MutableState<ComposerPage>,
    private val errorState: MutableState<String>,
    private val viewedPostState: MutableState<CommunityPost?>,
    private val recordReturnState: MutableState<ComposerPage>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, index: Int) {
        val post = items[index]
        // The time shown is updatedAt when it is non-blank, else createdAt; a post with updatedAt
        // "" and a set createdAt shows its creation time. The label is filled only for posts whose
        // status is DRAFT and is empty for every other status.
        ComposerDraftRow(
            post.title, post.content,
            formatContentTime(post.updatedAt.ifBlank { post.createdAt }),
            if (post.status == CommunityModerationStatus.DRAFT) "云端草稿" else "",
            remember(
                shownPage, store, scope, api, accountId, uploadAttempts, jobs, post,
                editor, focusManager, keyboard,
            ) {
                // Remembered with the page, collaborators, post and editor/focus/keyboard handles
                // as keys; the state holders are not keys because the action reads and writes them
                // through the holder objects at tap time.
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
        // Only the posts page adds the notice; its CommunitySubmission is built from the post's id
        // and status, and compact mode shows the status title alone.
        if (shownPage == ComposerPage.POSTS) {
            CommunitySubmissionNotice(CommunitySubmission(post.id, post.status), true)
        }
    }
}

/**
 * Opens a cloud post from its row: on the drafts page its editable copy is loaded into the
 * composer ([loadRemote]); on the posts page its record is shown.
 */
internal class CloudPostAction(
    private val shownPage: ComposerPage,
    private val post: CommunityPost,
    private val cloudLoading: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val store: CommunityDraftStore,
    private val skipSave: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>,
    private val saved: MutableState<MobilePostDraft>,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
    private val cloudError: MutableState<String>,
    private val cloudGeneration: MutableIntState,
    private val api: ComposerRequests,
    private val accountId: String,
    private val cloudJob: MutableState<Job?>,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGeneration: MutableIntState,
    private val explicitlySaved: MutableState<MobilePostDraft>,
    private val documentSession: MutableIntState,
    private val receipt: MutableState<CommunitySubmission?>,
    private val navigatingBack: MutableState<Boolean>,
    private val page: MutableState<ComposerPage>,
    private val error: MutableState<String>,
    private val viewedPost: MutableState<CommunityPost?>,
    private val recordReturn: MutableState<ComposerPage>,
    private val editor: CommunityDocumentEditorState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
) : () -> Unit {
    // Any page other than POSTS, such as the drafts page, takes the remote-load branch.
    override fun invoke() {
        if (shownPage == ComposerPage.POSTS) {
            // The viewed post and the return page are set before navigating, so the record page
            // has its post on first draw; recordReturn captures page.value while it still holds
            // the page being left.
            viewedPost.value = post
            recordReturn.value = page.value
            navigate(editor, focusManager, keyboard, navigatingBack, error, page, ComposerPage.RECORD)
        } else loadRemote(
            scope, cloudLoading, suppressDisposeSave, store, skipSave, draft, saved, saveError, notice, cloudError,
            cloudGeneration, api, accountId, cloudJob, uploadAttempts, jobs, progress, failures, uploadGeneration,
            explicitlySaved, documentSession, receipt, navigatingBack, page, error, post,
        )
    }
}

/**
 * Loads [post]'s editable copy from the server and takes it into the composer as the draft in
 * hand, then shows the write page; a newer cloud load drops this one's result.
 */
internal fun loadRemote(
    scope: CoroutineScope,
    cloudLoading: MutableState<Boolean>,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    cloudError: MutableState<String>,
    cloudGeneration: MutableIntState,
    api: ComposerRequests,
    accountId: String,
    cloudJob: MutableState<Job?>,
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
    post: CommunityPost,
) {
    // Cancels the load still in flight, if any; on the first load cloudJob is null and nothing is
    // cancelled.
    cloudJob.value?.cancel()
    // Pre-increment stores and returns the new counter value. For example, if the counter is 3,
    // this load takes 4, and a later tap would move it to 5, leaving the job that carries 4 out of
    // date.
    val generation = ++cloudGeneration.intValue
    // The loading flag is raised and the old cloud error is cleared before the job starts, so the
    // UI never shows a stale error next to a new load.
    cloudLoading.value = true
    cloudError.value = ""
    // The job is kept in cloudJob so the next call can cancel it. The inner loadRemote gets both
    // this load's generation and the shared counter, along with the same state holders.
    cloudJob.value = scope.launch {
        loadRemote(
            api, post, accountId, generation, cloudGeneration, suppressDisposeSave, store, skipSave, draft, saved, saveError,
            notice, cloudJob, cloudLoading, uploadAttempts, jobs, progress, failures, uploadGeneration, explicitlySaved,
            documentSession, receipt, navigatingBack, page, error, cloudError,
        )
    }
}

/** The moderation state of a submission, as its result page words it. */
@Composable
internal fun CommunitySubmissionNotice(submission: CommunitySubmission, compact: Boolean) {
    // composerResultCopy yields a (title, detail) pair for the status, destructured here.
    val (title, detail) = composerResultCopy(submission.status)
    // Compact mode shows the title only; otherwise title and detail are joined with a full-width
    // colon, so a title "A" with detail "B" reads "A：B".
    Text(if (compact) title else "$title：$detail", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
}
