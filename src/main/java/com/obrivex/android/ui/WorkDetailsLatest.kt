/*
 * Provides the toolbar over an editable details section and the step that replaces the editor's
 * content with the server's latest details. Both depend on the busy flags: while
 * backupAndViewLatest runs it holds busyState, which also disables the toolbar. The replacement
 * writes the draft store first and then the in-memory states, and it increments
 * editorGenerationState so observers can tell that the content changed.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.obrivex.android.core.JsonValue
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The rich editor's bar over a details section: undo and redo while the section can be edited. */
@Composable
internal fun DocumentSurfaceContent(
    editor: CommunityDocumentEditorState,
    doc: JsonValue?,
    busyState: MutableState<Boolean>,
    fileBusyState: MutableState<Boolean>,
) {
    // Editing is enabled only when no save or file operation is running and the document's
    // editable flag is set. Media and attachments are turned off, with no-op handlers.
    CommunityDocumentToolbar(
        state = editor,
        editable = !busyState.value && !fileBusyState.value && flag(doc, "editable"),
        mediaEnabled = false,
        onImages = {},
        onVideo = {},
        attachmentEnabled = false,
        onAttachment = {},
    )
}

/**
 * Keeps the current edits as a local backup, then shows the server's latest details with the
 * drafts emptied. A failed backup or read leaves the editor as it was.
 */
internal fun backupAndViewLatest(
    scope: CoroutineScope,
    busyState: MutableState<Boolean>,
    mediaPendingState: MutableState<Boolean>,
    fileBusyState: MutableState<Boolean>,
    storageBlockedState: MutableState<Boolean>,
    errorState: MutableState<String>,
    read: suspend (String) -> JsonValue,
    path: String,
    workId: String,
    draftStore: WorkDetailsDraftStore?,
    draftOwner: String,
    drafts: SnapshotStateMap<String, String>,
    nameState: MutableState<String>,
    versionState: MutableState<String>,
    documentsState: MutableState<List<JsonValue>>,
    submissionUncertainState: MutableState<Boolean>,
    activeSectionState: MutableState<String>,
    editorGenerationState: MutableIntState,
    noticeState: MutableState<String>,
    submittingState: MutableState<Boolean>,
) {
    // Any running operation, a pending media upload or blocked storage makes the call do nothing.
    // This keeps two reads from overlapping.
    if (busyState.value || mediaPendingState.value || fileBusyState.value || storageBlockedState.value) return
    scope.launch {
        busyState.value = true
        errorState.value = ""
        try {
            // A backup is written only when drafts exist, since empty drafts have nothing to lose.
            if (drafts.isNotEmpty()) {
                draftStore?.preserveBackup(
                    encodeWorkDetailsBackup(draftOwner, workId, nameState.value, versionState.value, documentsState.value, drafts.toMap()),
                )
            }
            val value = read(path)
            // The result is checked against workId before anything is saved or shown, so a failure
            // here leaves the editor and the store unchanged.
            val latest = checkedWorkDetailsDocuments(value, workId)
            // The store is saved with empty drafts before any in-memory state changes, matching
            // the drafts.clear() below.
            draftStore?.save(latest, emptyMap())
            documentsState.value = latest
            drafts.clear()
            nameState.value = text(value, "name")
            versionState.value = text(value, "versionName")
            submissionUncertainState.value = false
            if (latest.none { text(it, "key") == activeSectionState.value }) activeSectionState.value = text(latest.first(), "key")
            editorGenerationState.intValue += 1
            noticeState.value = "已同步最新资料和审核状态"
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            errorState.value = exception.message ?: "资料加载失败，请重试"
        } finally {
            // Both flags are cleared after success, failure and cancellation alike.
            busyState.value = false
            submittingState.value = false
        }
    }
}
