/*
 * Sends the snapshot to the server, either as a draft or as a submission, and writes the returned
 * id, a new request key and the content revision back into the draft before persisting it locally.
 * What happens next depends on the moderation status that comes back. A draft status marks the
 * draft as explicitly saved. Any status past the draft stage stops further local saves, deletes
 * the local copy and refreshes. Non-draft saves open the result page. On failure the content is
 * kept and the error message is shown, and busy is cleared on every exit path.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.obrivex.android.platform.CommunityModerationStatus
import com.obrivex.android.platform.CommunitySubmission
import com.obrivex.android.platform.CommunitySubmissionUnconfirmedException
import java.util.concurrent.CancellationException

// Saves or submits the snapshot and records the result in the composer state.
internal suspend fun submitMobilePost(
    api: ComposerRequests,
    snapshot: MobilePostDraft,
    asDraft: Boolean,
    vm: AppViewModel,
    receipt: MutableState<CommunitySubmission?>,
    draft: MutableState<MobilePostDraft>,
    suppressDisposeSave: MutableState<Boolean>,
    store: CommunityDraftStore,
    skipSave: MutableState<Boolean>,
    saved: MutableState<MobilePostDraft>,
    saveError: MutableState<String>,
    notice: MutableState<String>,
    explicitlySaved: MutableState<MobilePostDraft>,
    editor: CommunityDocumentEditorState,
    focusManager: FocusManager,
    keyboard: SoftwareKeyboardController?,
    navigatingBack: MutableState<Boolean>,
    error: MutableState<String>,
    page: MutableState<ComposerPage>,
    busy: MutableState<Boolean>,
) {
    try {
        val payload = snapshot.payload()
        // The existing remote id and submission key go along with the payload, so the server
        // receives the same identifiers the draft already holds.
        val submission = api.save(
            payload,
            asDraft,
            snapshot.remoteId,
            snapshot.submissionKey,
        )
        receipt.value = submission
        // A fresh submission key replaces the used one after every successful save. The revision
        // falls back to the snapshot's own revision when the response carries none, and
        // pendingSubmission is cleared.
        draft.value = snapshot.copy(
            remoteId = submission.id,
            submissionKey = vm.newCommunityRequestKey("post"),
            expectedContentRevision = submission.contentRevision
                ?: snapshot.expectedContentRevision,
            pendingSubmission = "",
        )
        // The Boolean that persist returns decides below whether the stored local copy is deleted.
        val persistedDraft = persist(
            suppressDisposeSave,
            store,
            skipSave,
            draft,
            saved,
            saveError,
            notice,
        )
        if (submission.status == CommunityModerationStatus.DRAFT) {
            explicitlySaved.value = draft.value
            notice.value = "已保存到云端草稿"
        } else if (submission.status in setOf(
                CommunityModerationStatus.PUBLISHED,
                CommunityModerationStatus.MANUAL_REVIEW,
                CommunityModerationStatus.PENDING,
                CommunityModerationStatus.APPROVED,
                CommunityModerationStatus.WITHDRAWN,
            )
        ) {
            // The post has left the local draft stage, so the local copy is no longer kept.
            skipSave.value = true
            // Deletion is attempted only when persist returned true. If the delete fails, only
            // saveError is set, and the refresh and navigation still run.
            if (persistedDraft) {
                runCatching {
                    store.delete(draft.value)
                }.onFailure {
                    saveError.value = "帖子已提交，本机旧草稿清理失败；请先在我的帖子确认结果，勿重复发布。"
                }
            }
            api.refresh()
        }
        // With asDraft true the composer stays on its current page, even if the returned status is
        // not DRAFT.
        if (!asDraft) {
            navigate(
                editor,
                focusManager,
                keyboard,
                navigatingBack,
                error,
                page,
                ComposerPage.RESULT,
            )
        }
    } catch (exception: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops, instead of being reported as a
        // submission error.
        throw exception
    } catch (exception: Exception) {
        // For an unconfirmed submission, pendingSubmission is left in place and nothing is
        // persisted. Every other failure clears it and saves the draft locally.
        if (exception !is CommunitySubmissionUnconfirmedException) {
            draft.value = draft.value.copy(
                pendingSubmission = "",
            )
            persist(
                suppressDisposeSave,
                store,
                skipSave,
                draft,
                saved,
                saveError,
                notice,
            )
        }
        // Exceptions without a message fall back to a fixed text.
        error.value = exception.message ?: "提交失败，内容已保留"
    } finally {
        // Runs on success, on failure and on cancellation, so the busy flag never stays set.
        busy.value = false
    }
}
