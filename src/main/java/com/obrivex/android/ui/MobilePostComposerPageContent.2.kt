package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.WorkCommunity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Holds the composer's state handles for the publish review actions. It reads only editable,
 * picking and confirmPublish itself. Everything else, including the nullable handles, is passed on
 * unchanged.
 */
private class MobilePostComposerPageContent(
  private val editable: Boolean,
  private val editor: CommunityDocumentEditorState,
  private val focusManager: FocusManager,
  private val keyboard: SoftwareKeyboardController?,
  private val tagInput: String?,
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
  private val error: MutableState<String?>,
  private val busy: MutableState<Boolean>,
  private val loadingPost: MutableState<Boolean>?,
  private val postLoadError: MutableState<String?>?,
  private val draft: MutableState<MobilePostDraft>,
  private val confirmResubmit: MutableState<Boolean>?,
  private val progress: SnapshotStateMap<String, Pair<Int, String>>,
  private val receipt: MutableState<CommunitySubmission?>,
  private val notice: MutableState<String?>,
  private val failures: SnapshotStateMap<String, String>,
  private val uploadGeneration: MutableIntState?,
  private val suppressDisposeSave: MutableState<Boolean>,
  private val skipSave: MutableState<Boolean>,
  private val saved: MutableState<MobilePostDraft>,
  private val saveError: MutableState<String?>,
  private val explicitlySaved: MutableState<MobilePostDraft?>,
) {
  // picking.value is read during composition, so both gated buttons update when it changes.
  // confirmPublish.value is read only at click time.
  @Composable
  operator fun invoke() {
    // Keep the review actions together, left-aligned and full width.
    Column(
      Modifier.fillMaxWidth(),
      verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Dismisses the confirmation before switching to the preview page. It is enabled only while
      // editable and no pick is in progress.
      ConfirmationButton(
        onConfirm = {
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
      ConfirmationButton(
        onConfirm = {
          // Submits only while the publish confirmation is still open.
          if (confirmPublish.value) {
            // The dismissal runs before submit, so submit sees confirmPublish and page as
            // dismissPublish leaves them.
            dismissPublish(editor, confirmPublish, page)
            // Many arguments share a type (several MutableState<Boolean> and
            // MutableState<String?>), so a swapped position still compiles. The order must match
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
        armed = false,
      ) {
        Lucide.ClipboardCheck("Generate publish")
      }
      // No enabled value is passed, so Cancel is not gated by editable or picking like the other
      // two.
      ConfirmationButton(
        onConfirm = { dismissPublish(editor, confirmPublish, page) },
        modifier = Modifier
          .fillMaxWidth()
          .heightIn(min = 48.dp),
        armed = false,
      ) { Lucide.Ban("Cancel") }
    }
  }
}
