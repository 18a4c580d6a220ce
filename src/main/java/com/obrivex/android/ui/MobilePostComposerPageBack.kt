/*
 * Bundles the composer's back-navigation state into one callable object, and each call forwards
 * every held value, in a fixed order, to the back function. That state covers the busy and picking
 * flags, the cloud load job and its generation counter, the current page with its preview, posts
 * and record return pages, the focus and keyboard handles, the draft with its saved copies, exit
 * confirmation, save suppression, and error and notice messages.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.Job

internal class MobilePostComposerPageBack(
    private val busy: MutableState<Boolean>,
    private val picking: MutableState<Boolean>,
    private val cloudGeneration: MutableIntState,
    private val cloudJob: MutableState<Job?>,
    private val cloudLoading: MutableState<Boolean>,
    private val page: MutableState<ComposerPage>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val onClose: () -> Unit,
    private val skipSave: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>,
    private val explicitlySaved: MutableState<MobilePostDraft>,
    private val confirmExit: MutableState<Boolean>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val store: CommunityDraftStore,
    private val saved: MutableState<MobilePostDraft>,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
    private val previewReturn: MutableState<ComposerPage>,
    private val editor: CommunityDocumentEditorState,
    private val navigatingBack: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val postsReturn: MutableState<ComposerPage>,
    private val recordReturn: MutableState<ComposerPage>,
) {
    /**
     * Passes the state holders themselves rather than snapshots, so back reads and can change
     * their current values.
     */
    operator fun invoke() {
        back(
            busy,
            picking,
            cloudGeneration,
            cloudJob,
            cloudLoading,
            page,
            focusManager,
            keyboard,
            onClose,
            skipSave,
            draft,
            explicitlySaved,
            confirmExit,
            suppressDisposeSave,
            store,
            saved,
            saveError,
            notice,
            previewReturn,
            editor,
            navigatingBack,
            error,
            postsReturn,
            recordReturn,
        )
    }
}
