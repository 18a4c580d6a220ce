package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

/**
 * page is captured as a plain value, so the returned lambda keeps the page it was created with.
 */
@Suppress("FunctionName")
internal fun MobilePostComposerCloseAction(
    page: ComposerPage,
    state: CommunityDocumentEditorState,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    previewReturn: MutableState<ComposerPage>,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    postsReturn: MutableState<ComposerPage>,
): () -> Unit = { mobilePostComposerClose(page, state, focusManager, keyboard, previewReturn, navigatingBack, error, postsReturn) }
