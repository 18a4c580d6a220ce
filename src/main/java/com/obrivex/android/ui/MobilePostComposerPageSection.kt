/*
 * Draws the post composer screen for whichever ComposerPage is shown. It builds a header with a
 * back button, a title and actions for that page, then progress, error and pending-submission
 * banners, the page body, and a bottom area that depends on the page. The class keeps no state of
 * its own. Each MutableState, map, job and semaphore it gets is shared as-is with the action
 * objects and helper functions it calls, such as navigate, persist, submit, openDraft and
 * loadRemote, so they all read and write the same objects. This code never assigns page.value
 * itself; it only passes page on to those callees. Every banner's visibility is recomputed from
 * the shared state on each recomposition.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.CommunityPost
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity
import com.obrivex.android.platform.editableBy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore

/**
 * Holds references to the composer's shared state plus the platform handles for focus, keyboard,
 * media picking, draft storage and requests. No field is copied or reset here; each is read during
 * composition or forwarded to an action, so a change made through any holder shows up on the next
 * recomposition of this section.
 */
internal class MobilePostComposerPageSection(
    private val keyboardVisible: Boolean,
    private val editable: Boolean,
    private val editor: CommunityDocumentEditorState,
    private val picker: CommunityMediaPicker,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val store: CommunityDraftStore,
    private val onClose: () -> Unit,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val initialWorkId: String,
    private val initialType: CommunityPostType,
    private val vm: AppViewModel,
    private val accountId: String,
    private val busy: MutableState<Boolean>,
    private val picking: MutableState<Boolean>,
    private val cloudGeneration: MutableIntState,
    private val cloudJob: MutableState<Job?>,
    private val cloudLoading: MutableState<Boolean>,
    private val page: MutableState<ComposerPage>,
    private val skipSave: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>,
    private val explicitlySaved: MutableState<MobilePostDraft>,
    private val confirmExit: MutableState<Boolean>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val saved: MutableState<MobilePostDraft>,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
    private val previewReturn: MutableState<ComposerPage>,
    private val navigatingBack: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val postsReturn: MutableState<ComposerPage>,
    private val recordReturn: MutableState<ComposerPage>,
    private val archives: MutableState<List<MobilePostDraft>>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGeneration: MutableIntState,
    private val documentSession: MutableIntState,
    private val receipt: MutableState<CommunitySubmission?>,
    private val viewedPost: MutableState<CommunityPost?>,
    private val scope: CoroutineScope,
    private val cloudError: MutableState<String>,
    private val api: ComposerRequests,
    private val loadingPost: MutableState<Boolean>,
    private val postLoadError: MutableState<String>,
    private val postLoadAttempt: MutableIntState,
    private val workError: MutableState<String>,
    private val workRetry: MutableState<Int>,
    private val editScroll: LazyListState,
    private val uploadSlots: Semaphore,
    private val work: MutableState<WorkCommunity?>,
    private val types: List<CommunityPostType>,
    private val tagInput: String,
    private val previewScroll: LazyListState,
    private val name: String,
    private val directory: WorkCommunityDirectoryState,
    private val confirmResubmit: MutableState<Boolean>,
    private val confirmPublish: MutableState<Boolean>,
    private val cloudTab: MutableState<Boolean>,
    private val confirmDelete: MutableState<MobilePostDraft?>,
    private val cloud: MutableState<List<CommunityPost>>,
    private val cloudLoaded: MutableState<Boolean>,
) {
        // Called like a function, as section(page), from a composable context. shownPage picks the
        // title, the header actions, the banners and the bottom bar, while the body is delegated
        // to MobilePostComposerPageContent with the same page.
        @Composable
        operator fun invoke(shownPage: ComposerPage) {
              // Status-bar, navigation-bar and IME insets are all applied to the outer column, so
              // the bottom rows such as the toolbar and the preview buttons stay above the soft
              // keyboard.
              val screenModifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()
              // The when is used as an expression, so it must cover every ComposerPage value, and
              // adding a page without a title here will not compile. WRITE shows the edit title
              // only when the draft's destination is locked, and the plain posting title
              // otherwise.
              val title = when (shownPage) {
                  ComposerPage.COMMUNITY -> "选择社区"
                  ComposerPage.WRITE ->
                      if (draft.value.lockedDestination) "编辑帖子" else "发帖"

                  ComposerPage.PREVIEW -> "帖子预览"
                  ComposerPage.DRAFTS -> "草稿箱"
                  ComposerPage.POSTS -> "我的帖子"
                  ComposerPage.RECORD -> "帖子记录"
                  ComposerPage.RESULT -> "提交结果"
              }
              Column(modifier = screenModifier) {
                  Row(
                      modifier = Modifier.fillMaxWidth().heightIn(min = 64.dp).padding(horizontal = 10.dp),
                      verticalAlignment = Alignment.CenterVertically,
                  ) {
                      // Outside WRITE, the back button is labelled as a return to editing, and
                      // that text is only its accessibility description.
                      val returnLabel = if (shownPage == ComposerPage.WRITE) "返回" else "返回编辑"
                      // A fresh NavigateBackAction is built from the current shared state and
                      // invoked within the same click. The button is disabled while busy or
                      // picking, so back navigation cannot start during a submit or while a media
                      // picker is open.
                      AppBackButton(
                          onClick = {
                              NavigateBackAction(
                                  busy, picking, cloudGeneration, cloudJob, cloudLoading, page, focusManager, keyboard,
                                  onClose, skipSave, draft, explicitlySaved, confirmExit, suppressDisposeSave, store,
                                  saved, saveError, notice, previewReturn, editor, navigatingBack, error, postsReturn,
                                  recordReturn,
                              )()
                          },
                          contentDescription = returnLabel,
                          enabled = !busy.value && !picking.value,
                      )
                      // The weight(1f) lets the title take the leftover width between the back
                      // button and the trailing actions, and it is truncated with an ellipsis to
                      // keep the header at one line.
                      Text(
                          title,
                          modifier = Modifier.weight(1f),
                          fontSize = 22.sp,
                          fontWeight = FontWeight.Bold,
                          maxLines = 1,
                          overflow = TextOverflow.Ellipsis,
                      )
                      when (shownPage) {
                          ComposerPage.WRITE -> {
                              TextButton(
                                  {
                                      // Opening the draft list is disabled when the section is not
                                      // editable or a picker is active. The action receives store,
                                      // draft and saved, so it works against the same draft this
                                      // screen shows.
                                      OpenArchivesAction(
                                          store, busy, picking, suppressDisposeSave, skipSave, draft, saved, saveError,
                                          notice, archives, editor, focusManager, keyboard, navigatingBack, error, page,
                                      )()
                                  },
                                  enabled = editable && !picking.value,
                                  shape = AppCorners.control,
                                  contentPadding = PaddingValues(horizontal = 8.dp),
                              ) { Text("草稿箱") }
                              // The ShowPreviewAction instance is passed directly as onClick, not
                              // wrapped in a lambda. It is therefore constructed on every
                              // recomposition and invoked on click.
                              TextButton(
                                  ShowPreviewAction(page, previewReturn, editor, focusManager, keyboard, navigatingBack, error),
                                  enabled = editable,
                                  shape = AppCorners.control,
                                  contentPadding = PaddingValues(horizontal = 8.dp),
                              ) { Text("预览") }
                          }

                          // On PREVIEW, the header action is disabled only while busy, unlike
                          // WRITE's buttons, which depend on editable and picking.
                          ComposerPage.PREVIEW -> TextButton(
                              MobilePostComposerCloseAction(page, editor, focusManager, keyboard, previewReturn, navigatingBack, error, postsReturn),
                              enabled = !busy.value,
                              shape = AppCorners.control,
                          ) { Text("继续修改") }
                          ComposerPage.DRAFTS -> TextButton(
                              {
                                  // New draft from the draft list: it always starts from
                                  // initialWorkId and initialType. When initialWorkId is blank,
                                  // exchangeSection comes from the view model's current value; for
                                  // any non-blank id, for example "42", it is fixed to "PLAYER".
                                  // The button stays disabled while busy, picking or loading from
                                  // the cloud, so openDraft never runs during those operations.
                                  openDraft(
                                      suppressDisposeSave, store, skipSave, draft, saved, saveError, notice,
                                      cloudGeneration, cloudJob, cloudLoading, uploadAttempts, jobs, progress, failures,
                                      uploadGeneration, explicitlySaved, documentSession, receipt, navigatingBack, page,
                                      error,
                                      MobilePostDraft(
                                          appId = initialWorkId,
                                          postType = initialType,
                                          exchangeSection = if (initialWorkId.isBlank()) vm.communityExchangeSection.value else "PLAYER",
                                      ),
                                  )
                              },
                              enabled = !busy.value && !picking.value && !cloudLoading.value,
                              shape = AppCorners.control,
                          ) { Text("新建") }
                          // The refresh action appears only when a post is being viewed and
                          // editableBy(accountId) returns true. A null viewedPost yields null,
                          // which is not equal to true, so the button is hidden.
                          ComposerPage.RECORD -> if (
                              viewedPost.value?.editableBy(accountId) == true
                          ) {
                              TextButton(
                                  {
                                      // viewedPost is read again at click time through let, so a
                                      // post cleared after composition makes the click do nothing
                                      // instead of passing null to loadRemote.
                                      viewedPost.value?.let { post ->
                                          loadRemote(
                                              scope, cloudLoading, suppressDisposeSave, store, skipSave, draft, saved,
                                              saveError, notice, cloudError, cloudGeneration, api, accountId, cloudJob,
                                              uploadAttempts, jobs, progress, failures, uploadGeneration,
                                              explicitlySaved, documentSession, receipt, navigatingBack, page, error,
                                              post,
                                          )
                                      }
                                  },
                                  enabled = !cloudLoading.value,
                                  shape = AppCorners.control,
                              ) { Text("刷新") }
                          }
                          else -> {}
                      }
                  }
                  // WRITE is the only page without a divider under the header.
                  if (shownPage != ComposerPage.WRITE) {
                      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                  }
                  // && binds tighter than ||, so the page exclusion applies only to cloudLoading.
                  // On DRAFTS, cloudLoading alone shows no bar, but busy or loadingPost being true
                  // still shows it there.
                  if (loadingPost.value || busy.value || cloudLoading.value && shownPage !in setOf(ComposerPage.DRAFTS, ComposerPage.POSTS)) {
                      LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                  }
                  // Shown on every page whenever postLoadError is non-blank.
                  if (postLoadError.value.isNotBlank()) {
                      Row(modifier = Modifier.padding(16.dp)) {
                          Text(postLoadError.value, modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error)
                          // The retry button only increments postLoadAttempt. It does not clear
                          // postLoadError or start a load itself.
                          TextButton({ postLoadAttempt.intValue += 1 }, shape = AppCorners.control) { Text("重试") }
                      }
                  }
                  // Work-info failures are shown only on WRITE and PREVIEW. Retrying only
                  // increments workRetry.
                  if (workError.value.isNotBlank() && shownPage in setOf(ComposerPage.WRITE, ComposerPage.PREVIEW)) {
                      Row(modifier = Modifier.padding(horizontal = 20.dp), verticalAlignment = Alignment.CenterVertically) {
                          Text("社区信息读取失败，请重试后发布", modifier = Modifier.weight(1f), color = MaterialTheme.colorScheme.error, fontSize = 12.sp)
                          TextButton({ workRetry.value += 1 }, shape = AppCorners.control) { Text("重试获取") }
                      }
                  }
                  // The body takes all remaining height. Its content object is built with the full
                  // shared state and then invoked with this BoxWithConstraints scope, so it can
                  // use the available size.
                  BoxWithConstraints(modifier = Modifier.weight(1f).fillMaxWidth()) {
                      MobilePostComposerPageContent(
                          shownPage, editScroll, editor, vm, editable, jobs, uploadAttempts, scope, uploadSlots,
                          keyboardVisible, picker, work, types, focusManager, keyboard, tagInput, store, api,
                          previewScroll, name, directory, draft, receipt, error, notice, progress, failures,
                          uploadGeneration, picking, navigatingBack, page, busy, loadingPost, postLoadError,
                          confirmResubmit, confirmPublish, suppressDisposeSave, skipSave, saved, saveError,
                          explicitlySaved, viewedPost, recordReturn, cloudError, cloudTab, archives, accountId,
                          cloudGeneration, cloudJob, cloudLoading, documentSession, confirmDelete, cloud, cloudLoaded,
                          onClose, postsReturn, confirmExit,
                      )(this)
                  }
                  // A pending-submission banner is shown while pendingSubmission is non-blank,
                  // except on the POSTS and DRAFTS pages and while busy.
                  if (draft.value.pendingSubmission.isNotBlank() && !busy.value && shownPage !in setOf(ComposerPage.POSTS, ComposerPage.DRAFTS)) {
                      Row(
                          modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.secondaryContainer).padding(horizontal = 16.dp),
                          verticalAlignment = Alignment.CenterVertically,
                      ) {
                          Text("上次提交结果待核对，内容已保留", modifier = Modifier.weight(1f), fontSize = 12.sp)
                          TextButton({
                              // shownPage is stored in postsReturn before navigating, so POSTS
                              // keeps a record of the page the user came from.
                              postsReturn.value = shownPage
                              navigate(editor, focusManager, keyboard, navigatingBack, error, page, ComposerPage.POSTS)
                          }, shape = AppCorners.control) { Text("查看帖子") }
                      }
                  }
                  // A single row serves both error sources. Its text prefers saveError and falls
                  // back to error only when saveError is blank.
                  if (error.value.isNotBlank() || saveError.value.isNotBlank()) Row(
                      modifier = Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.errorContainer).padding(horizontal = 16.dp, vertical = 8.dp),
                      verticalAlignment = Alignment.CenterVertically,
                  ) {
                      Text(
                          saveError.value.ifBlank { error.value },
                          modifier = Modifier.weight(1f),
                          color = MaterialTheme.colorScheme.onErrorContainer,
                          fontSize = 13.sp,
                      )
                      // The button is chosen in order. Save retry is offered when saveError is set
                      // and skipSave is false. Otherwise, reload is offered when the draft has a
                      // remoteId and error contains either literal marker. Otherwise, a close icon
                      // appears.
                      if (saveError.value.isNotBlank() && !skipSave.value) {
                          TextButton(
                              { persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice) },
                              shape = AppCorners.control,
                          ) { Text("重试保存") }
                      } else if (
                          draft.value.remoteId.isNotBlank() &&
                          ("其他页面更新" in error.value || "版本信息" in error.value)
                      ) {
                          // The cloud copy changed elsewhere; offer to reload it.
                          TextButton(
                              {
                                  // This path is reached only for drafts with a non-blank
                                  // remoteId. It is disabled during a cloud load, so the fetch
                                  // cannot start twice at once.
                                  ReviewLatestAction(
                                      scope, busy, cloudLoading, draft, suppressDisposeSave, store, skipSave, saved,
                                      saveError, notice, cloudGeneration, api, accountId, viewedPost, page, recordReturn,
                                      editor, focusManager, keyboard, navigatingBack, error, cloudJob,
                                  )()
                              },
                              enabled = !cloudLoading.value,
                              shape = AppCorners.control,
                          ) { Text("重新载入") }
                      } else {
                          // Closing clears error.value only and leaves saveError untouched. If
                          // saveError is set while skipSave is true, the row stays visible after
                          // the click, showing the same text.
                          IconButton({
                              error.value = ""
                          }) { Icon(Icons.Default.Close, contentDescription = null, modifier = Modifier.size(18.dp)) }
                      }
                  }
                  // The formatting toolbar appears only on WRITE while the keyboard is visible and
                  // skipSave is false. Image, video and attachment picks go through the shared
                  // picker.
                  if (shownPage == ComposerPage.WRITE && keyboardVisible && !skipSave.value) {
                      HorizontalDivider(color = Color(0xFFEEEFF2))
                      // The sixth argument is false exactly when formalType is OFFICIAL_GUIDE or
                      // FORMAL_RELEASE, and true for any other value, including a blank one.
                      CommunityDocumentToolbar(
                          editor,
                          editable,
                          editable && !picking.value,
                          { picker.images() },
                          { picker.video() },
                          draft.value.formalType !in setOf("OFFICIAL_GUIDE", "FORMAL_RELEASE"),
                          { picker.attachment() },
                      )
                  }
                  // The PREVIEW footer has a continue-editing button and a weighted submit button.
                  // The weights 1 and 1.7 split the row's width after the 12.dp gap.
                  if (shownPage == ComposerPage.PREVIEW) {
                      // The notice appears here only when it equals that exact string. Any other
                      // notice text is not shown in this footer.
                      if (notice.value == "已保存到云端草稿") Text(
                          notice.value,
                          modifier = Modifier.padding(horizontal = 20.dp),
                          color = MaterialTheme.colorScheme.primary,
                          fontSize = 12.sp,
                      )
                      HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.4f))
                      Row(modifier = Modifier.fillMaxWidth().padding(16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                          OutlinedButton(
                              {
                                  if (shownPage == ComposerPage.PREVIEW) {
                                      navigate(editor, focusManager, keyboard, navigatingBack, error, page, ComposerPage.WRITE)
                                  } else {
                                      showPreview(page, previewReturn, editor, focusManager, keyboard, navigatingBack, error)
                                  }
                              },
                              modifier = Modifier.weight(1f).heightIn(min = 48.dp),
                              enabled = !busy.value,
                              shape = AppCorners.control,
                          ) { Text(if (shownPage == ComposerPage.PREVIEW) "继续修改" else "预览") }
                          Button(
                              {
                                  // submit gets every piece of state that can change during
                                  // publishing, including busy, progress, receipt, the upload maps
                                  // and the save state, plus a literal false as its last argument.
                                  // The button is enabled when editable and not picking,
                                  // regardless of busy.
                                  submit(
                                      tagInput, scope, editor, focusManager, keyboard, busy, picking, loadingPost,
                                      postLoadError, draft, confirmResubmit, progress, error, vm, receipt, notice,
                                      navigatingBack, page, editScroll, work, confirmPublish, uploadAttempts, jobs,
                                      failures, uploadGeneration, suppressDisposeSave, store, skipSave, saved, saveError,
                                      api, explicitlySaved, false,
                                  )
                              },
                              modifier = Modifier.weight(1.7f).heightIn(min = 48.dp),
                              enabled = editable && !picking.value,
                              shape = AppCorners.control,
                          ) { Icon(Icons.AutoMirrored.Filled.Send, contentDescription = null) }
                      }
                  }
              }
        }
    }
