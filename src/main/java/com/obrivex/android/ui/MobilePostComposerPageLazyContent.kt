/*
 * Builds the scrolling body of one composer page as a LazyColumn whose rows come either from the
 * locally archived drafts or from the author's cloud posts. The page is fixed per instance, while
 * the compact flag arrives with each call. On the drafts page outside compact mode only local
 * archives are listed; otherwise optional loading, error, limit and empty rows sit above one keyed
 * row per visible cloud post. Every state holder is shared with the rest of the composer and is
 * handed on untouched to the row and banner composables.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.Alignment
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunitySubmission

import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class MobilePostComposerPageLazyContent(
    private val shownPage: ComposerPage,
    private val store: CommunityDraftStore,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val scope: CoroutineScope,
    private val api: ComposerRequests,
    private val accountId: String,
    private val editor: CommunityDocumentEditorState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val archives: MutableState<List<MobilePostDraft>>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val skipSave: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>,
    private val saved: MutableState<MobilePostDraft>,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
    private val cloudGeneration: MutableIntState,
    private val cloudJob: MutableState<Job?>,
    private val cloudLoading: MutableState<Boolean>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGeneration: MutableIntState,
    private val explicitlySaved: MutableState<MobilePostDraft>,
    private val documentSession: MutableIntState,
    private val receipt: MutableState<CommunitySubmission?>,
    private val navigatingBack: MutableState<Boolean>,
    private val page: MutableState<ComposerPage>,
    private val error: MutableState<String>,
    private val confirmDelete: MutableState<MobilePostDraft?>,
    private val cloudError: MutableState<String>,
    private val cloud: MutableState<List<CommunityPost>>,
    private val cloudLoaded: MutableState<Boolean>,
    private val viewedPost: MutableState<CommunityPost?>,
    private val recordReturn: MutableState<ComposerPage>,
) : @Composable (Boolean) -> Unit {
    // compact only matters on the drafts page, where it chooses between the local archive list and
    // the filtered cloud list.
    @Composable
    override operator fun invoke(compact: Boolean) {
        // The locals are what the LazyColumn builder lambdas capture; page here is the fixed page
        // being rendered, while page2 below is the shared mutable page state passed on to rows.
        val page = this@MobilePostComposerPageLazyContent.shownPage
        val store = this@MobilePostComposerPageLazyContent.store
        val uploadAttempts = this@MobilePostComposerPageLazyContent.uploadAttempts
        val jobs = this@MobilePostComposerPageLazyContent.jobs
        val scope = this@MobilePostComposerPageLazyContent.scope
        val api = this@MobilePostComposerPageLazyContent.api
        val accountId = this@MobilePostComposerPageLazyContent.accountId
        val editor = this@MobilePostComposerPageLazyContent.editor
        val focusManager = this@MobilePostComposerPageLazyContent.focusManager
        val keyboard = this@MobilePostComposerPageLazyContent.keyboard
        val archives = this@MobilePostComposerPageLazyContent.archives
        val suppressDisposeSave = this@MobilePostComposerPageLazyContent.suppressDisposeSave
        val skipSave = this@MobilePostComposerPageLazyContent.skipSave
        val draft = this@MobilePostComposerPageLazyContent.draft
        val saved = this@MobilePostComposerPageLazyContent.saved
        val saveError = this@MobilePostComposerPageLazyContent.saveError
        val notice = this@MobilePostComposerPageLazyContent.notice
        val cloudGeneration = this@MobilePostComposerPageLazyContent.cloudGeneration
        val cloudJob = this@MobilePostComposerPageLazyContent.cloudJob
        val cloudLoading = this@MobilePostComposerPageLazyContent.cloudLoading
        val progress = this@MobilePostComposerPageLazyContent.progress
        val failures = this@MobilePostComposerPageLazyContent.failures
        val uploadGeneration = this@MobilePostComposerPageLazyContent.uploadGeneration
        val explicitlySaved = this@MobilePostComposerPageLazyContent.explicitlySaved
        val documentSession = this@MobilePostComposerPageLazyContent.documentSession
        val receipt = this@MobilePostComposerPageLazyContent.receipt
        val navigatingBack = this@MobilePostComposerPageLazyContent.navigatingBack
        val page2 = this@MobilePostComposerPageLazyContent.page
        val error = this@MobilePostComposerPageLazyContent.error
        val confirmDelete = this@MobilePostComposerPageLazyContent.confirmDelete
        val cloudError = this@MobilePostComposerPageLazyContent.cloudError
        val cloud = this@MobilePostComposerPageLazyContent.cloud
        val cloudLoaded = this@MobilePostComposerPageLazyContent.cloudLoaded
        val viewedPost = this@MobilePostComposerPageLazyContent.viewedPost
        val recordReturn = this@MobilePostComposerPageLazyContent.recordReturn
        // contentPadding adds 20 dp around the list content as a whole, inside the scrollable
        // area, not between rows.
        LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp)) {
            // Drafts page in non-compact mode: render local archives only, then return so none of
            // the cloud rows below are added.
            if (page == ComposerPage.DRAFTS && !compact) {
                item(content = ComposableSingletons.MobilePostComposerKt.lambda_10)
                // This extra fixed item appears only when the archive list is empty; the items
                // call below then adds zero rows.
                if (archives.value.isEmpty()) {
                    item(content = ComposableSingletons.MobilePostComposerKt.lambda_11)
                }
                // Reading archives.value once makes the key lambda and the row content index the
                // same list, even if the state is replaced later.
                val list =
                    archives.value
                // Rows are keyed by localId, so each archived draft needs a distinct localId;
                // LazyColumn rejects duplicate keys at runtime.
                items(list.size, key = { list[it].localId }) { index ->
                    DraftItemContent(
                        list,
                        store,
                        uploadAttempts,
                        jobs,
                        suppressDisposeSave,
                        skipSave,
                        draft,
                        saved,
                        saveError,
                        notice,
                        cloudGeneration,
                        cloudJob,
                        cloudLoading,
                        progress,
                        failures,
                        uploadGeneration,
                        explicitlySaved,
                        documentSession,
                        receipt,
                        navigatingBack,
                        page2,
                        error,
                        confirmDelete,
                    )(this, index)
                }
                // Returns from the LazyColumn builder only, ending this page's item list; the
                // composable itself still finishes normally.
                return@LazyColumn
            }
            // The loading row is added on top of, not instead of, the list, so rows for whatever
            // cloud already holds still render while a load runs.
            if (cloudLoading.value) {
                item(content = ComposableSingletons.MobilePostComposerKt.lambda_12)
            }
            // A blank or whitespace-only message hides the error row and its retry.
            if (cloudError.value.isNotBlank()) {
                item {
                    MobilePostComposerPageBannerContent(
                        scope,
                        api,
                        cloudError,
                        cloudLoading,
                        cloudGeneration,
                        cloud,
                        cloudLoaded,
                        cloudJob,
                    )
                }
            }
            // Outside the drafts page every cloud post is shown; on the drafts page (reached here
            // only in compact mode) only posts with DRAFT status. Example: five cloud posts with
            // two drafts give two rows on the drafts page and five elsewhere.
            val visible: List<CommunityPost> =
                if (page == ComposerPage.DRAFTS)
                    cloud.value.filter { it.status == CommunityModerationStatus.DRAFT }
                else
                    cloud.value
            // The threshold is checked on the full cloud list, not on visible, so a drafts page
            // with 100 cloud posts of which 3 are drafts still gets this fixed item.
            if (cloud.value.size >= 100) {
                item(content = ComposableSingletons.MobilePostComposerKt.lambda_14)
            }
            // The empty row needs a finished, successful load: loaded, not loading, no error and
            // nothing visible. Before the first load cloudLoaded is false, so no empty text shows;
            // on the drafts page a cloud holding only non-draft posts still shows it.
            if (cloudLoaded.value && !cloudLoading.value && cloudError.value.isBlank() && visible.isEmpty()
            ) {
                item {
                    MobilePostComposerPageEmptyContent(
                        page
                    )
                }
            }
            // Cloud rows are keyed by post id, so scroll position and remembered row state follow
            // a post when the list is reloaded or reordered.
            items(visible.size, key = { visible[it].id }) { index ->
                PostItemContent(
                    visible,
                    page,
                    store,
                    scope,
                    api,
                    accountId,
                    uploadAttempts,
                    jobs,
                    editor,
                    focusManager,
                    keyboard,
                    cloudLoading,
                    suppressDisposeSave,
                    skipSave,
                    draft,
                    saved,
                    saveError,
                    notice,
                    cloudError,
                    cloudGeneration,
                    cloudJob,
                    progress,
                    failures,
                    uploadGeneration,
                    explicitlySaved,
                    documentSession,
                    receipt,
                    navigatingBack,
                    page2,
                    error,
                    viewedPost,
                    recordReturn,
                )(this, index)
            }
        }
    }
}

/** The cloud list's error row, with a retry that reads the author's posts again. */
@Composable
internal fun MobilePostComposerPageBannerContent(
    scope: CoroutineScope,
    api: ComposerRequests,
    cloudError: MutableState<String>,
    cloudLoading: MutableState<Boolean>,
    cloudGeneration: MutableIntState,
    cloud: MutableState<List<CommunityPost>>,
    cloudLoaded: MutableState<Boolean>,
    cloudJob: MutableState<Job?>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) gives the message all the width left after the button, so a long message
        // wraps instead of pushing the retry off screen.
        Text(cloudError.value, Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
        // The retry passes the same scope, request client and state holders this column reads, so
        // any result loadCloud stores shows up here on recomposition.
        TextButton({ loadCloud(scope, cloudLoading, cloudError, cloudGeneration, api, cloud, cloudLoaded, cloudJob) }) { Text("重试") }
    }
}

/** The cloud list's empty state: no cloud drafts on the drafts page, no posts on my posts. */
@Composable
internal fun MobilePostComposerPageEmptyContent(page: ComposerPage) {
    // Any page other than DRAFTS falls through to the posts text.
    Text(if (page == ComposerPage.DRAFTS) "还没有云端草稿" else "还没有帖子", color = MaterialTheme.colorScheme.onSurfaceVariant)
}
