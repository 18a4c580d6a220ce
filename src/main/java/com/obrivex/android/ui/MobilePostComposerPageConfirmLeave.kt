/*
 * Renders the confirm button of a leave dialog. On click it clears the resubmit flag, stores the
 * current page in postsReturnState, then calls navigate toward the posts page with the editor,
 * focus, keyboard and error state.
 */
package com.obrivex.android.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

@Composable
internal fun MobilePostComposerPageConfirmLeave(
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    confirmResubmitState: MutableState<Boolean>,
    pageState: MutableState<ComposerPage>,
    postsReturnState: MutableState<ComposerPage>,
    navigatingBackState: MutableState<Boolean>,
    errorState: MutableState<String>,
) {
    // The page is read before navigate runs, since navigate is handed pageState and may change it.
    ConfirmationButton(
        onClick = {
            confirmResubmitState.value = false
            val page = pageState.value
            postsReturnState.value = page
            navigate(
                editor,
                focusManager,
                keyboard,
                navigatingBackState,
                errorState,
                pageState,
                ComposerPage.POSTS,
            )
        },
    ) {
        Text("离开")
    }
}
