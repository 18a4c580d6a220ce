package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * The page is read when the returned lambda runs.
 */
@Suppress("FunctionName")
internal fun MobilePostComposerCloseAction(
    page: MutableState<ComposerPage>,
    state: CommunityDocumentEditorState,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    previewReturn: MutableState<ComposerPage>,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    postsReturn: MutableState<ComposerPage>,
): () -> Unit = { mobilePostComposerClose(page, state, focusManager, keyboard, previewReturn, navigatingBack, error, postsReturn) }
