/*
 * Serves as a disposable effect's result, so when the composer leaves composition it writes the
 * latest draft to the store unless saving was skipped or suppressed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class MobilePostComposerPageDisposeSave(
    private val suppressDisposeSave: MutableState<Boolean>,
    private val scope: DisposableEffectScope,
    private val latestSkip: State<Boolean>,
    private val store: CommunityDraftStore,
    private val latest: State<MobilePostDraft>,
) : DisposableEffectResult {
    override fun dispose() {
        // Save the latest draft on leaving, or delete it when it has no content.
        if (!latestSkip.value && !suppressDisposeSave.value) {
            // A failed save or delete is caught and shown as a toast instead of escaping dispose.
            runCatching { if (latest.value.hasContent) store.save(latest.value) else store.delete(latest.value) }
                .onFailure { showToast("草稿保存失败") }
        }
    }
}
