package com.obrivex.android.ui

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunitySubmission

import kotlin.Pair
import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Content of the composer's lazy list for one layout width. It is called with `compact` and holds
 * every state holder the draft and cloud rows need.
 */
internal class MobilePostComposerPageLazyContent(
    private val shownPage: ComposerPage,
    private val store: CommunityDraftStore,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val scope: CoroutineScope,
    private val api: ComposerRequests,
    private val accountId: String?,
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
    private val error: MutableState<String?>,
    private val confirmDelete: MutableState<MobilePostDraft?>,
    private val cloudError: MutableState<String>,
    private val cloud: MutableState<List<CommunityPost>>,
    private val cloudLoaded: MutableState<Boolean>,
    private val viewedPost: MutableState<CommunityPost?>,
    private val recordReturn: MutableState<ComposerPage>,
) : Function3<Boolean, Composer, Int, Unit> {
    override operator fun invoke(compact: Boolean, `$composer`: Composer, `$changed`: Int) {
        var `$changed` = `$changed`
        // If the caller left bits 1..3 at zero, the composer compares `compact` itself. 4 marks it
        // changed and 2 marks it the same.
        if ((`$changed` and 6) == 0) {
            `$changed` =
                `$changed` or (if (`$composer`.changed(compact)) 4 else 2)
        }
        // The previous output is kept only when the mask reports `compact` unchanged with no
        // forced recomposition and the composer allows skipping.
        if ((`$changed` and 19) == 18 && `$composer`.skipping) {
            `$composer`.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                -1830341952,
                `$changed`,
                -1,
                "com.obrivex.android.ui.MobilePostComposerPage.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (MobilePostComposer.kt:457)"
            )
        }
        // These locals are what the list lambda captures.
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
        // `page` is the page this content was built for and decides the branches below. `page2` is
        // the mutable page state handed to the rows so they can change it.
        val page2 = this@MobilePostComposerPageLazyContent.page
        val error = this@MobilePostComposerPageLazyContent.error
        val confirmDelete = this@MobilePostComposerPageLazyContent.confirmDelete
        val cloudError = this@MobilePostComposerPageLazyContent.cloudError
        val cloud = this@MobilePostComposerPageLazyContent.cloud
        val cloudLoaded = this@MobilePostComposerPageLazyContent.cloudLoaded
        val viewedPost = this@MobilePostComposerPageLazyContent.viewedPost
        val recordReturn = this@MobilePostComposerPageLazyContent.recordReturn
        // The group with a fixed key keeps the remembered lambda in the same slot across
        // recompositions.
        `$composer`.startReplaceGroup(280178185)
        // Bits 1..3 of the changed mask equal to 4 mean `compact` differs from the last composition
        val invalid: Boolean = `$composer`
            .changed(page) or ((`$changed` and 14) == 4) or `$composer`
            .changedInstance(store) or `$composer`
            .changedInstance(uploadAttempts) or `$composer`
            .changedInstance(jobs) or `$composer`
            .changedInstance(scope) or `$composer`
            .changedInstance(api) or `$composer`
            .changed(accountId) or `$composer`
            .changedInstance(editor) or `$composer`
            .changedInstance(focusManager) or `$composer`
            .changed(keyboard)
        val invalid2: Boolean = invalid
        var rememberedValue: Any? = `$composer`.rememberedValue()
        // A new content lambda is built only on first composition or when a checked input changes.
        // State holders outside the check stay as captured by that build and are read through
        // `.value` each time the list runs the lambda.
        if (invalid2 || rememberedValue === Composer.Empty) {
            val rememberedValue2: Function1<LazyListScope, Unit> =
                rememberedValue2@{ `$this$LazyColumn` ->
                    if (page == ComposerPage.DRAFTS && !compact) {
                        `$this$LazyColumn`.item(
                            null,
                            null,
                            `ComposableSingletons$MobilePostComposerKt`.INSTANCE.`getLambda_10$app_release`(),
                        )
                        // `items` adds nothing for an empty list, so this placeholder is the only
                        // row after the header when there are no archives.
                        if (archives.value.isEmpty()) {
                            `$this$LazyColumn`.item(
                                null,
                                null,
                                `ComposableSingletons$MobilePostComposerKt`.INSTANCE.`getLambda_11$app_release`(),
                            )
                        }
                        // The archives are read once so the count, keys and row content all use
                        // the same list.
                        val list =
                            archives.value
                        // Rows are keyed by `localId`, which must be unique within the archives,
                        // because the lazy list rejects duplicate keys.
                        `$this$LazyColumn`.items(
                            list.size,
                            MobileDraftItemsKey(
                                { it.localId },
                                list
                            ),
                            MobileDraftItemsType(
                                MobileDraftItemsDefaultKeyType,
                                list
                            ),
                            composableLambdaInstance(
                                -632812321,
                                true,
                                MobileDraftItemsContent(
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
                                ),
                            ),
                        )
                        return@rememberedValue2
                    }
                    // The loading row and the error banner are independent and can both appear.
                    if (cloudLoading.value) {
                        `$this$LazyColumn`.item(
                            null,
                            null,
                            `ComposableSingletons$MobilePostComposerKt`.INSTANCE.`getLambda_12$app_release`(),
                        )
                    }
                    // A whitespace-only error counts as no error, both here and in the empty-state
                    // check.
                    if (cloudError.value.isNotBlank()) {
                        `$this$LazyColumn`.item(
                            null,
                            null,
                            composableLambdaInstance(
                                -532172086,
                                true,
                                MobilePostComposerPageBannerContent(
                                    scope,
                                    api,
                                    cloudError,
                                    cloudLoading,
                                    cloudGeneration,
                                    cloud,
                                    cloudLoaded,
                                    cloudJob,
                                ),
                            ),
                        )
                    }
                    // `visible` is computed on every run of the lambda, so a changed `cloud` value
                    // is filtered again without rebuilding it.
                    val visible: List<CommunityPost> =
                        if (page == ComposerPage.DRAFTS)
                            cloud.value.filter { it.status == CommunityModerationStatus.DRAFT }
                        else
                            cloud.value
                    // The notice depends on the unfiltered cloud size, not on `visible`. With 100
                    // posts of which 3 are drafts, the Drafts page still shows it.
                    if (cloud.value.size >= 100) {
                        `$this$LazyColumn`.item(
                            null,
                            null,
                            `ComposableSingletons$MobilePostComposerKt`.INSTANCE.`getLambda_14$app_release`(),
                        )
                    }
                    // The empty state needs a finished load, no load running, no error and nothing
                    // visible. Otherwise it would show before the first load or next to the
                    // loading row or error banner.
                    if (cloudLoaded.value && !cloudLoading.value && cloudError.value.isBlank() && visible.isEmpty()
                    ) {
                        `$this$LazyColumn`.item(
                            null,
                            null,
                            composableLambdaInstance(
                                1486630860,
                                true,
                                MobilePostComposerPageEmptyContent(
                                    page
                                ),
                            ),
                        )
                    }
                    // Cloud rows are keyed by post id, which must be unique within `visible`. This
                    // call adds no rows when `visible` is empty.
                    `$this$LazyColumn`.items(
                        visible.size,
                        MobileCloudItemsKey(
                            { it.id },
                            visible
                        ),
                        MobileCloudItemsType(
                            MobileCloudItemsDefaultKeyType,
                            visible
                        ),
                        composableLambdaInstance(
                            -632812321,
                            true,
                            MobileCloudItemsContent(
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
                            ),
                        ),
                    )
                }
            `$composer`.updateRememberedValue(rememberedValue2)
            rememberedValue = rememberedValue2
        }
        val rememberedValue2 = rememberedValue as Function1<LazyListScope, Unit>
        `$composer`.endReplaceGroup()
        // The list fills the available space with 20 dp padding on every side.
        LazyColumn(
            Modifier.fillMaxSize(),
            null,
            PaddingValues(20.dp),
            false,
            null,
            null,
            null,
            false,
            rememberedValue2,
            `$composer`,
            390,
            250
        )
        // Closes the trace section opened above, under the same tracing check.
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
