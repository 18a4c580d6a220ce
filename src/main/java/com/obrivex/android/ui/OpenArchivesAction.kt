/*
 * Builds the callback that opens the archived drafts. It captures the draft store, the save and
 * suppression flags, the archive list and the navigation state, and passes them to openArchives on
 * every call.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * Holds the state objects themselves, so openArchives sees and updates live values each time the
 * callback runs.
 */
@Suppress("FunctionName")
internal fun OpenArchivesAction(
    store: CommunityDraftStore,
    busy: MutableState<Boolean>,
    picking: MutableState<Boolean>,
    suppressDisposeSave: MutableState<Boolean>,
    skipSave: MutableState<Boolean>,
    draft: MutableState<MobilePostDraft>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    archives: MutableState<List<MobilePostDraft>>,
    editor: CommunityDocumentEditorState,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<ComposerPage>,
): () -> Unit = { openArchives(store, busy, picking, suppressDisposeSave, skipSave, draft, saved, saveError, notice, archives, editor, focusManager, keyboard, navigatingBack, error, page) }
