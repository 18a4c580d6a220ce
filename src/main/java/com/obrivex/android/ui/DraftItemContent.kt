/*
 * Supplies the item content for a lazy list of local drafts: for each index it draws a
 * ComposerDraftRow from the draft's title, HTML and formatted update time, and attaches a
 * DraftSaveAction and a DraftDeleteAction. The class reads none of the composer's shared state
 * holders itself; it only hands them through to those actions, which then write into the same
 * state the composer uses.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obrivex.android.platform.CommunitySubmission
import kotlinx.coroutines.Job

/**
 * Implements the composable function type (LazyItemScope, Int) -> Unit, so an instance can be
 * passed where a lazy list expects item content; the scope argument is not used.
 */
internal class DraftItemContent(
    private val items: List<MobilePostDraft>,
    private val store: CommunityDraftStore,
    private val uploadAttempts: MutableMap<String, String>,
    private val jobs: MutableMap<String, Job>,
    private val suppressDisposeSave: MutableState<Boolean>,
    private val skipSaveState: MutableState<Boolean>,
    private val draftState: MutableState<MobilePostDraft>,
    private val savedState: MutableState<MobilePostDraft>,
    private val saveErrorState: MutableState<String>,
    private val noticeState: MutableState<String>,
    private val cloudGenerationState: MutableIntState,
    private val cloudJobState: MutableState<Job?>,
    private val cloudLoadingState: MutableState<Boolean>,
    private val progress: SnapshotStateMap<String, Pair<Int, String>>,
    private val failures: SnapshotStateMap<String, String>,
    private val uploadGenerationState: MutableIntState,
    private val explicitlySavedState: MutableState<MobilePostDraft>,
    private val documentSessionState: MutableIntState,
    private val receiptState: MutableState<CommunitySubmission?>,
    private val navigatingBackState: MutableState<Boolean>,
    private val pageState: MutableState<ComposerPage>,
    private val errorState: MutableState<String>,
    private val confirmDeleteState: MutableState<MobilePostDraft?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, otherwise this lookup throws.
        val draft = items[index]
        // The fourth argument is a fixed label, the same for every local draft row; the delete
        // action is remembered per draft together with the shared confirmDeleteState.
        ComposerDraftRow(
            draft.title,
            draft.html(),
            composerSavedTime(draft.updatedAt),
            "本机草稿",
            remember(store, uploadAttempts, jobs, draft) {
                // Remembered with store, uploadAttempts, jobs and draft as keys, so this object is
                // rebuilt only when one of them changes; the other holders are passed as state
                // objects, so the action reads their current values when it runs rather than
                // values from composition time.
                DraftSaveAction(
                    draft, suppressDisposeSave, store, skipSaveState, draftState, savedState,
                    saveErrorState, noticeState, cloudGenerationState, cloudJobState,
                    cloudLoadingState, uploadAttempts, jobs, progress, failures,
                    uploadGenerationState, explicitlySavedState, documentSessionState,
                    receiptState, navigatingBackState, pageState, errorState,
                )
            },
            remember(draft) { DraftDeleteAction(draft, confirmDeleteState) },
        )
    }
}
