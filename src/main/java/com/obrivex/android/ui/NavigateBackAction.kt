/*
 * Builds the composer's back callback. The callback captures the busy and picking flags, the cloud
 * job state, the draft and saved snapshots, and the page and return-page states, then passes them
 * all to back each time it runs.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Job

/**
 * The lambda holds the MutableState objects, not their values, so back reads the current page,
 * draft and flags when the user navigates back. The values at the time the callback was created
 * are not used.
 */
@Suppress("FunctionName")
internal fun NavigateBackAction(
    busy: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    cloudGeneration: MutableIntState,
    cloudJob: MutableState<Job?>,
    cloudLoading: MutableState<Boolean>,
    page: MutableState<ComposerPage>,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    onClose: () -> Unit,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    explicitlySaved: MutableState<MobilePostDraft>,
    confirmExit: MutableState<Boolean>,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    previewReturn: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    postsReturn: MutableState<ComposerPage>,
    recordReturn: MutableState<ComposerPage>,
): () -> Unit = { back(busy, picking, cloudGeneration, cloudJob, cloudLoading, page, focusManager, keyboard, onClose, skipSave, draft, explicitlySaved, confirmExit, suppressDisposeSave, store, saved, saveError, notice, previewReturn, editor, navigatingBack, error, postsReturn, recordReturn) }
