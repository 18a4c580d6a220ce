/*
 * Renders the body of a mobile post composer for one ComposerPage, and the row of review actions
 * used before publishing. MobilePostComposerPageContent is built from many shared MutableState
 * holders and invoked inside a BoxWithConstraints. It branches on the page it was given and passes
 * the same state objects down to child composables, so a draft, page, error or receipt written on
 * one page is read by the others. Page changes go through navigate with pageState and a target
 * page, not through return values. MobilePostComposerPublishActions draws three full-width
 * buttons, and each one first calls dismissPublish with editor, confirmPublish and page before
 * doing its own work.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore
import androidx.compose.foundation.layout.heightIn

/**
 * Holds no state of its own; every field is a holder or value owned by the caller, and each
 * recomposition reads their current values. shownPage picks the branch drawn, while pageState is
 * only handed to callbacks, so writing pageState does not change what this instance draws;
 * shownPage is fixed at construction. jobs, uploadAttempts, progress and failures are shared
 * mutable maps that the child items read and write directly.
 */
internal class MobilePostComposerPageContent(
    private val shownPage: ComposerPage,
    private val editScroll: LazyListState,
    private val editor: CommunityDocumentEditorState,
    private val vm: AppViewModel,
    private val editable: Boolean,
    private val jobs: MutableMap<String, Job>,
    private val uploadAttempts: MutableMap<String, String>,
    private val scope: CoroutineScope,
    private val uploadSlots: Semaphore,
    private val keyboardVisible: Boolean,
    private val picker: CommunityMediaPicker,
    private val workState: MutableState<WorkCommunity?>,
    private val types: List<CommunityPostType>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val tagInput: String,
    private val store: CommunityDraftStore,
    private val api: ComposerRequests,
    private val previewScroll: LazyListState,
    private val name: String,
    private val directory: WorkCommunityDirectoryState,
    private val draftState: MutableState<MobilePostDraft>,
    private val receiptState: MutableState<CommunitySubmission?>,
    private val errorState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGenerationState: MutableIntState,
    private val pickingState: MutableState<Boolean>,
    private val navigatingBackState: MutableState<Boolean>,
    private val pageState: MutableState<ComposerPage>,
    private val busyState: MutableState<Boolean>,
    private val loadingPostState: MutableState<Boolean>,
    private val postLoadErrorState: MutableState<String>,
    private val confirmResubmitState: MutableState<Boolean>,
    private val confirmPublishState: MutableState<Boolean>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val skipSaveState: MutableState<Boolean>,
    private val savedState: MutableState<MobilePostDraft>,
    private val saveErrorState: MutableState<String>,
    private val explicitlySavedState: MutableState<MobilePostDraft>,
    private val viewedPostState: MutableState<CommunityPost?>,
    private val recordReturnState: MutableState<ComposerPage>,
    private val cloudErrorState: MutableState<String>,
    private val cloudTabState: MutableState<Boolean>,
    private val archivesState: MutableState<List<MobilePostDraft>>,
    private val accountId: String,
    private val cloudGenerationState: MutableIntState,
    private val cloudJobState: MutableState<Job?>,
    private val cloudLoadingState: MutableState<Boolean>,
    private val documentSessionState: MutableIntState,
    private val confirmDeleteState: MutableState<MobilePostDraft?>,
    private val cloudState: MutableState<List<CommunityPost>>,
    private val cloudLoadedState: MutableState<Boolean>,
    private val onClose: () -> Unit,
    private val postsReturnState: MutableState<ComposerPage>,
    private val confirmExitState: MutableState<Boolean>,
) {
    // Draws the content for shownPage inside the given box scope; boxScope is used only to size
    // the media modal from the available height.
    @Composable
    operator fun invoke(boxScope: BoxWithConstraintsScope) {
        // Drafts without an app id leave less room for the editor's media area.
        val reservedHeight = (if (draftState.value.appId.isBlank()) 670 else 610).dp
        // Example: with maxHeight 900dp and a blank appId, 900 - 670 = 230dp, which is inside the
        // range; with an appId set, 900 - 610 = 290dp is clamped to 280dp; with maxHeight 700dp
        // and a blank appId, 30dp is raised to 120dp.
        val modalHeight = (boxScope.maxHeight - reservedHeight).coerceIn(120.dp, 280.dp)
        // The RECORD and RESULT branches use let on a nullable state, so they draw nothing while
        // viewedPostState or receiptState is null.
        when (shownPage) {
            ComposerPage.WRITE ->
                LazyColumn(
                    Modifier.fillMaxSize(),
                    state = editScroll,
                    contentPadding = PaddingValues(14.dp, 8.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    // Fixed keys keep each item's identity and the editScroll position stable
                    // across recompositions.
                    item(key = "editor") {
                        // The surface item is built and then invoked with this LazyItemScope;
                        // modalHeight from above is used only here.
                        MobilePostSurfaceItem(
                            keyboardVisible, editable, editor, picker, vm, draftState, receiptState, errorState,
                            noticeState, progress, failures, jobs, uploadAttempts, scope, uploadSlots, modalHeight,
                            uploadGenerationState, pickingState,
                        )(this)
                    }
                    item(key = "settings") {
                        // The settings item gets the same draft and upload state as the surface
                        // item, plus the save, publish and page states; it returns nothing, so its
                        // effects reach this page only through those shared holders.
                        MobilePostComposerSettingsItem(
                            editable, editor, types, focusManager, keyboard, vm, tagInput, scope, editScroll,
                            workState, uploadAttempts, jobs, store, api, draftState, pickingState,
                            navigatingBackState, errorState, pageState, receiptState, noticeState, busyState,
                            loadingPostState, postLoadErrorState, confirmResubmitState, progress,
                            confirmPublishState, failures, uploadGenerationState, suppressDisposeSave,
                            skipSaveState, savedState, saveErrorState, explicitlySavedState,
                        )
                    }
                }

            // Renders the post held in viewedPostState as a list of title, body and metadata
            // items.
            ComposerPage.RECORD -> viewedPostState.value?.let { post ->
                LazyColumn(
                    Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    // The back item is left out when the record was opened from the POSTS page.
                    if (recordReturnState.value != ComposerPage.POSTS) item { recordBack() }
                    item { recordTitle(post) }
                    item { recordBody(post) }
                    item { recordMeta(post) }
                    // The error item appears only while cloudErrorState holds non-blank text, and
                    // it receives the state itself rather than the string.
                    if (cloudErrorState.value.isNotBlank()) { item { recordError(cloudErrorState) } }
                }
            }

            // onChoose keeps the draft's post type unless a rule forces DISCUSSION, and because &&
            // binds tighter than || there are two such rules. First, clearing the community (null)
            // while the type is GUIDE or UPDATE gives DISCUSSION. Second, a type of UPDATE becomes
            // DISCUSSION when the community is null or its canPublishUpdate is false. So UPDATE
            // with a community that allows it stays UPDATE, and GUIDE with any non-null community
            // stays GUIDE. A null community writes empty appId and workName. The draft is changed
            // before navigating to WRITE, while onBack navigates to WRITE with the draft
            // untouched.
            ComposerPage.COMMUNITY -> WorkCommunityDirectory(
                vm = vm,
                state = directory,
                onChoose = { community: WorkCommunity? ->
                    val nextType = if (community == null && draftState.value.postType in setOf(
                            CommunityPostType.GUIDE,
                            CommunityPostType.UPDATE,
                        ) ||
                        draftState.value.postType == CommunityPostType.UPDATE &&
                        (community == null || !community.canPublishUpdate)
                    ) CommunityPostType.DISCUSSION else draftState.value.postType
                    change(
                        vm, draftState, receiptState, errorState, noticeState,
                        draftState.value.copy(
                            appId = community?.id.orEmpty(),
                            workName = community?.name.orEmpty(),
                            postType = nextType,
                        ),
                    )
                    navigate(
                        editor, focusManager, keyboard,
                        navigatingBackState, errorState, pageState, ComposerPage.WRITE,
                    )
                },
                onBack = {
                    navigate(
                        editor, focusManager, keyboard,
                        navigatingBackState, errorState, pageState, ComposerPage.WRITE,
                    )
                },
                embedded = true,
            )

            // DRAFTS and POSTS share one layout and differ only in the tab row and in the
            // shownPage passed to the lazy content.
            ComposerPage.DRAFTS, ComposerPage.POSTS ->
                Column(Modifier.fillMaxSize()) {
                    if (shownPage == ComposerPage.DRAFTS) {
                        // The selected tab index is 1 when cloudTabState is true and 0 otherwise.
                        // On POSTS the row is hidden, but cloudTabState still chooses the content
                        // below.
                        TabRow(if (cloudTabState.value) 1 else 0, containerColor = MaterialTheme.colorScheme.background) {
                            draftTabs(cloudTabState, archivesState)
                        }
                    }
                    // isForward returns the target value, so switching to the cloud tab plays as a
                    // forward transition and switching back plays as a backward one. The lazy
                    // content is rebuilt for each showCloud value the transition supplies.
                    AppPageTransition(
                        targetState = cloudTabState.value,
                        modifier = Modifier.weight(1f).fillMaxWidth(),
                        isForward = { _, target -> target },
                        content = { showCloud ->
                            MobilePostComposerPageLazyContent(
                                shownPage, store, uploadAttempts, jobs, scope, api, accountId, editor,
                                focusManager, keyboard, archivesState, suppressDisposeSave, skipSaveState,
                                draftState, savedState, saveErrorState, noticeState, cloudGenerationState,
                                cloudJobState, cloudLoadingState, progress, failures, uploadGenerationState,
                                explicitlySavedState, documentSessionState, receiptState, navigatingBackState,
                                pageState, errorState, confirmDeleteState, cloudErrorState, cloudState,
                                cloudLoadedState, viewedPostState, recordReturnState,
                            )(showCloud)
                        },
                    )
                }

            // Uses previewScroll, not editScroll, so the preview and editor pages keep separate
            // scroll positions.
            ComposerPage.PREVIEW -> LazyColumn(
                Modifier.fillMaxSize(),
                state = previewScroll,
                contentPadding = PaddingValues(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                item { previewHeader(name, workState, draftState) }
                item { previewBody(draftState) }
                item { previewMedia(draftState, failures, progress) }
                // The tag item is added only when the draft has at least one parsed tag.
                if (draftState.value.parsedTags.isNotEmpty()) item { previewTags(draftState) }
            }

            // Shows the submission receipt together with the current draft and community. Each
            // action here leaves the composer through navigate or CloseComposerAction, and none of
            // them passes receiptState to navigate.
            ComposerPage.RESULT -> receiptState.value?.let { submission ->
                ComposerResult(
                    receipt = submission,
                    draft = draftState.value,
                    community = workState.value,
                    onPosts = {
                        // Leaving the posts list returns to this result page.
                        postsReturnState.value = ComposerPage.RESULT
                        navigate(
                            editor, focusManager, keyboard,
                            navigatingBackState, errorState, pageState, ComposerPage.POSTS,
                        )
                    },
                    onClose = CloseComposerAction(
                        focusManager, keyboard, onClose, busyState, pickingState, skipSaveState, draftState,
                        explicitlySavedState, confirmExitState, suppressDisposeSave, store, savedState,
                        saveErrorState, noticeState,
                    ),
                    onEdit = { navigate(
                        editor, focusManager, keyboard,
                        navigatingBackState, errorState, pageState, ComposerPage.WRITE,
                    ) },
                )
            }
        }
    }
}

/**
 * Holds the inputs for the publish review buttons and passes most of them on unchanged to submit.
 * editScroll, work and uploadGeneration may be null, and the nullable values go through as they
 * are. uploadAttempts and jobs are typed as read-only maps here, so this class cannot add or
 * remove entries itself.
 */
internal class MobilePostComposerPublishActions(
  private val editable: Boolean,
  private val editor: CommunityDocumentEditorState,
  private val focusManager: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val tagInput: String,
  private val vm: AppViewModel,
  private val scope: CoroutineScope,
  private val editScroll: LazyListState?,
  private val work: MutableState<WorkCommunity?>?,
  private val uploadAttempts: Map<String, String>,
  private val jobs: Map<String, Job>,
  private val store: CommunityDraftStore,
  private val api: ComposerRequests,
  private val picking: MutableState<Boolean>,
  private val confirmPublish: MutableState<Boolean>,
  private val page: MutableState<ComposerPage>,
  private val previewReturn: MutableState<ComposerPage>,
  private val navigatingBack: MutableState<Boolean>,
  private val error: MutableState<String>,
  private val busy: MutableState<Boolean>,
  private val loadingPost: MutableState<Boolean>,
  private val postLoadError: MutableState<String>,
  private val draft: MutableState<MobilePostDraft>,
  private val confirmResubmit: MutableState<Boolean>,
  private val progress: SnapshotStateMap<String, Pair<Int, String>>,
  private val receipt: MutableState<CommunitySubmission?>,
  private val notice: MutableState<String>,
  private val failures: SnapshotStateMap<String, String>,
  private val uploadGeneration: MutableIntState?,
  private val suppressDisposeSave: MutableState<Boolean>,
  private val skipSave: MutableState<Boolean>,
  private val saved: MutableState<MobilePostDraft>,
  private val saveError: MutableState<String>,
  private val explicitlySaved: MutableState<MobilePostDraft>,
) {
  // Draws the three actions in a column with 8dp spacing. The first two are enabled only when
  // editable is true and no media pick is in progress, and all three keep a 48dp minimum height.
  @Composable
  operator fun invoke() {
    // Keep the review actions together, left-aligned and full width.
    Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Closes the publish confirmation, then calls showPreview with previewReturn so it can
      // record where the preview returns to.
      ConfirmationButton(
        onClick = {
          dismissPublish(editor, confirmPublish, page)
          showPreview(
            page,
            previewReturn,
            editor,
            focusManager,
            keyboard,
            navigatingBack,
            error,
          )
        },
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 48.dp),
        enabled = editable && !picking.value,
      ) { Lucide.ArrowLeft("Back to editing") }
      // Takes no action at all when confirmPublish is already false, so a tap after the
      // confirmation has closed does not submit.
      ConfirmationButton(
        onClick = {
          // Submits only while the publish confirmation is still open.
          if (confirmPublish.value) {
            // The confirmation is closed before submit starts, the same way the other two buttons
            // close it before their own action.
            dismissPublish(editor, confirmPublish, page)
            // Many arguments share a type (several MutableState<Boolean> and
            // MutableState<String>), so a swapped position still compiles. The order must match
            // submit's parameters, including the trailing false and true.
            submit(
              tagInput,
              scope,
              editor,
              focusManager,
              keyboard,
              busy,
              picking,
              loadingPost,
              postLoadError,
              draft,
              confirmResubmit,
              progress,
              error,
              vm,
              receipt,
              notice,
              navigatingBack,
              page,
              editScroll,
              work,
              confirmPublish,
              uploadAttempts,
              jobs,
              failures,
              uploadGeneration,
              suppressDisposeSave,
              store,
              skipSave,
              saved,
              saveError,
              api,
              explicitlySaved,
              false,
              true,
            )
          }
        },
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 48.dp),
        enabled = editable && !picking.value,
        primary = false,
      ) {
        // The button content is only the icon call with its text; primary = false above draws it
        // as a secondary button.
        Lucide.ClipboardCheck("Generate publish")
      }
      // Cancel has no enabled argument, so unlike the other two it stays tappable while picking or
      // when editing is off.
      ConfirmationButton(
        onClick = { dismissPublish(editor, confirmPublish, page) },
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 48.dp),
        primary = false,
      ) { Lucide.Ban("Cancel") }
    }
  }
}
