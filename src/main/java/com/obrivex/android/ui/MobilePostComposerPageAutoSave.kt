/*
 * Decides whether the composer draft needs saving and, after a half-second pause, passes all the
 * shared save state to persist.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal class MobilePostComposerPageAutoSave(
    private val suppressDisposeSave: MutableState<Boolean>,
    private val skipSave: MutableState<Boolean>,
    private val saved: MutableState<MobilePostDraft>,
    private val draft: MutableState<MobilePostDraft>,
    private val store: CommunityDraftStore,
    private val saveError: MutableState<String>,
    private val notice: MutableState<String>,
) {
    suspend operator fun invoke() {
        // Nothing to do when saving is skipped or suppressed, or when the draft already equals the
        // last saved copy.
        if (skipSave.value || suppressDisposeSave.value || saved.value == draft.value) return
        // Debounce edits before persisting the changed draft.
        delay(500)
        persist(suppressDisposeSave, store, skipSave, draft, saved, saveError, notice)
    }
}
