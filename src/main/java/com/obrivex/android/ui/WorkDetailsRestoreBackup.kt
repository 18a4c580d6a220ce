/*
 * Restores the work details editor from backup text through the state holders it is given, inside
 * one try so that any failed check or decode becomes an error message. The order matters:
 * preconditions and decoding come first, then an early exit when the backup matches what is
 * already loaded, then the current drafts are preserved and the restored data saved to the store,
 * and only then are the in-memory fields replaced. A failure before those writes leaves the editor
 * as it was. The private accessors at the end are the single place the restore reads and writes
 * those holders.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.core.JsonValue.Obj as JsonObject
import com.obrivex.android.core.JsonValue.Str as JsonString
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.formatDateTime
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.launch
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// The editor's restore written against state holders (the fuller form of WorkDetailsEditorKt's local
// restoreBackup: the editor's restore and import call this one). Moved out of WorkDetailsEditorKt.kt.
// Restores the editor from a backup: reads the backup, preserves the current drafts, and writes the
// restored state back to the editor's fields.
internal fun restoreBackup(
    accountId: String?,
    referenceCopyId: String?,
    draftStore: WorkDetailsDraftStore?,
    drafts: SnapshotStateMap<String, String>,
    draftStorageUnavailable: MutableState<Boolean>,
    restoredDraftStoreReady: MutableState<Boolean>,
    documents: MutableState<List<JsonValue>>,
    statusMessage: MutableState<String>,
    pendingConfirmKeys: MutableState<List<String>?>,
    editorName: MutableState<String>,
    editorVersionName: MutableState<String>,
    selectedKey: MutableState<String>,
    restoredSessionRevision: MutableIntState,
    errorMessage: MutableState<String>,
    pendingRawText: MutableState<String>,
    rawText: String
) {
    try {
        // Local draft storage must be available and ready before anything is decoded; check throws
        // with this message, which the catch shows as the error.
        check(!isDraftStorageUnavailable(draftStorageUnavailable) && isDraftStoreReady(restoredDraftStoreReady)) { "本地草稿存储尚不可用，请保留当前修改" }
        val accountKey = checkNotNull(accountId) { "请重新登录原账号" }
        // The backup is decoded for this account and reference copy, with an empty string when
        // there is no reference copy id.
        val restored = decodeWorkDetailsBackup(rawText, accountKey, referenceCopyId ?: "")
        val store = checkNotNull(draftStore) { "草稿存储尚未就绪" }
        // Documents and drafts are compared by value; an identical backup only reports that and
        // clears the pending confirmation, with no store write.
        if (readDocuments(documents) == restored.documents && drafts.toMap() == restored.drafts) {
            setStatusMessage(statusMessage, "这份备份已在当前编辑器中，无需重复恢复")
            setPendingKeys(pendingConfirmKeys, null)
            return
        }
        // The current drafts are written to the store as a separate backup before they are
        // overwritten, so they can be recovered. With no drafts, nothing is preserved.
        if (drafts.isNotEmpty()) {
            store.preserveBackup(
                encodeWorkDetailsBackup(
                    owner = accountKey, work = referenceCopyId ?: "", name = readEditorName(editorName),
                    version = readEditorVersion(editorVersionName), documents = readDocuments(documents),
                    drafts = drafts.toMap(),
                ),
            )
        }
        // The store is saved before any field changes, so a failing save leaves the editor showing
        // its previous state.
        store.save(restored.documents, restored.drafts)
        setDocuments(documents, restored.documents)
        // Cleared and then filled, so drafts that are absent from the backup do not survive the
        // restore.
        drafts.clear()
        drafts.putAll(restored.drafts)
        setEditorName(editorName, restored.editor.text("name"))
        setEditorVersion(editorVersionName, restored.editor.text("versionName"))
        val allDocuments = readDocuments(documents)
        // The selection is kept when its key still exists among the restored documents; otherwise
        // the first restored document is selected.
        if (allDocuments.none { it.text("key") == readSelectedKey(selectedKey) }) {
            setSelectedKey(selectedKey, allDocuments.first().text("key"))
        }
        // The revision goes up by one on every successful restore, for example from 3 to 4, so
        // anything keyed on it sees a new value.
        setRevision(restoredSessionRevision, readRevision(restoredSessionRevision) + 1)
        // A successful restore clears the pending confirmation keys, any error and the pending raw
        // text.
        setPendingKeys(pendingConfirmKeys, null)
        setErrorMessage(errorMessage, "")
        setPendingText(pendingRawText, "")
        setStatusMessage(statusMessage, "备份已恢复到本地；原修改可在导入前草稿中恢复。尚未提交，保存仍检查原始版本。")
    } catch (e: Exception) {
        // Any exception, including the failed checks above, becomes the error message; the status
        // message is left as it was.
        setErrorMessage(errorMessage, e.message ?: "恢复失败，当前修改已保留")
    }
}

// The editor state's accessors the restore reads and writes through.
private fun isDraftStorageUnavailable(state: MutableState<Boolean>) = state.value
private fun isDraftStoreReady(state: MutableState<Boolean>) = state.value
private fun readDocuments(state: MutableState<List<JsonValue>>) = state.value
private fun setDocuments(state: MutableState<List<JsonValue>>, value: List<JsonValue>) { state.value = value }
private fun readEditorName(state: MutableState<String>) = state.value
private fun setEditorName(state: MutableState<String>, value: String) { state.value = value }
private fun readEditorVersion(state: MutableState<String>) = state.value
private fun setEditorVersion(state: MutableState<String>, value: String) { state.value = value }
private fun readSelectedKey(state: MutableState<String>) = state.value
private fun setSelectedKey(state: MutableState<String>, value: String) { state.value = value }
/**
 * The revision is read and written through intValue, which holds a plain Int without boxing.
 */
private fun readRevision(state: MutableIntState) = state.intValue
private fun setRevision(state: MutableIntState, value: Int) { state.intValue = value }
private fun setPendingKeys(state: MutableState<List<String>?>, value: List<String>?) { state.value = value }
private fun setStatusMessage(state: MutableState<String>, value: String) { state.value = value }
private fun setErrorMessage(state: MutableState<String>, value: String) { state.value = value }
private fun setPendingText(state: MutableState<String>, value: String) { state.value = value }
