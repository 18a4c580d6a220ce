/*
 * Loads the server's latest copy of the draft's post and shows it on the record page. Failures go
 * to errorState. A generation check guards each state write, so a superseded request changes
 * nothing.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController

import com.obrivex.android.platform.CommunityPost

import java.util.concurrent.CancellationException

internal suspend fun reviewLatest(
    api: ComposerRequests,
    accountId: String,
    generation: Int,
    draft: MutableState<MobilePostDraft>,
    cloudGeneration: MutableIntState,
    viewedPost: MutableState<CommunityPost?>,
    page: MutableState<ComposerPage>,
    recordReturn: MutableState<ComposerPage>,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    errorState: MutableState<String>,
    cloudLoading: MutableState<Boolean>,
) {
    try {
        val post = api.edit(draft.value.remoteId, accountId)
        // Results from an outdated request generation are ignored.
        if (generation == cloudGeneration.intValue) {
            viewedPost.value = post
            // Captures the current page before navigate is handed the page state, keeping the page
            // shown before RECORD.
            recordReturn.value = page.value
            navigate(editor, focusManager, keyboard, navigatingBack, errorState, page, ComposerPage.RECORD)
        }
    } catch (error: CancellationException) {
        // Rethrown so coroutine cancellation is not reported as a load error.
        throw error
    } catch (error: Exception) {
        if (generation == cloudGeneration.intValue) {
            errorState.value = error.message ?: "最新内容读取失败"
        }
    } finally {
        // Clears the loading flag on every outcome, but only for the current generation, leaving a
        // newer request's flag alone.
        if (generation == cloudGeneration.intValue) cloudLoading.value = false
    }
}
