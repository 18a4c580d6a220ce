/*
 * Wraps the composer's review-latest step as a no-argument callback that can be stored and passed
 * to UI handlers. Construction captures the coroutine scope, request client, account id, editor,
 * focus and keyboard controllers and the shared state holders; each invocation forwards them
 * unchanged to MobilePostComposerPage$reviewLatest.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.obrivex.android.platform.CommunityPost

import kotlin.Unit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * accountId is nullable here, unlike in the lazy page content, so a null account id is passed
 * straight through to the routine.
 */
internal class ReviewLatestAction(
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val cloudLoading: MutableState<Boolean>,
    private val draft: MutableState<MobilePostDraft>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val store: CommunityDraftStore,
    private val skipSave: MutableState<Boolean>,
    private val saved: MutableState<MobilePostDraft>,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
    private val cloudGeneration: MutableIntState,
    private val api: ComposerRequests,
    private val accountId: String?,
    private val viewedPost: MutableState<CommunityPost?>,
    private val page: MutableState<ComposerPage>,
    private val recordReturn: MutableState<ComposerPage>,
    private val editor: CommunityDocumentEditorState,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val navigatingBack: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val cloudJob: MutableState<Job?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // The argument order must match the routine's parameter list exactly; several neighbours
        // share the type MutableState<Boolean> (busy, cloudLoading, suppressDisposeSave, skipSave,
        // navigatingBack), so a swap would still compile.
        `MobilePostComposerPage$reviewLatest`(
            scope,
            busy,
            cloudLoading,
            draft,
            suppressDisposeSave,
            store,
            skipSave,
            saved,
            saveError,
            notice,
            cloudGeneration,
            api,
            accountId,
            viewedPost,
            page,
            recordReturn,
            editor,
            focusManager,
            keyboard,
            navigatingBack,
            error,
            cloudJob
        )
    }
}
