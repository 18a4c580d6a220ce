/*
 * Builds the callback that opens the draft preview. showPreview records which page the preview was
 * opened from, then navigates to the PREVIEW page.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState

@Suppress("FunctionName")
internal fun ShowPreviewAction(
    page: MutableState<ComposerPage>,
    previewReturn: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
): () -> Unit = { showPreview(page, previewReturn, editor, focusManager, keyboard, navigatingBack, error) }

/** Shows the preview of the draft, remembering the page it was opened from. */
internal fun showPreview(
    page: MutableState<ComposerPage>,
    previewReturn: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    focusManager: androidx.compose.ui.focus.FocusManager,
    keyboard: androidx.compose.ui.platform.SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
) {
    // Saves the origin page before navigate runs. If navigate set page to PREVIEW first, assigning
    // afterwards would store PREVIEW itself as the return page.
    previewReturn.value = page.value
    navigate(editor, focusManager, keyboard, navigatingBack, error, page, ComposerPage.PREVIEW)
}
