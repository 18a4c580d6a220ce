/*
 * Runs a Compose editor for one work's detail documents, keeping local drafts and backups
 * alongside the server copy. On entry and on each reload, a LaunchedEffect first reads any locally
 * stored drafts once, then fetches the server documents through `read(path)` and reconciles them
 * with the drafts. A SideEffect writes documents and drafts back to the draft store after every
 * successful recomposition, but only once that first read is done and storage is not blocked.
 * Submitting sends the active section's draft through `save` and drops the draft on success. A
 * tools sheet and several dialogs, each opened by a nullable or boolean state, handle reload,
 * start-over, backup export, import, viewing, restoring and deleting, and all of them share the
 * same state holders with the body and the restore helper.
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

object WorkDetailsEditorKt {
    // Editor screen for a work's details: loads the documents, keeps local
    // drafts and backups, and offers back, submit, backup and restore actions.
    @Composable
    fun WorkDetailsEditorContent(
        vm: AppViewModel,
        workId: String,
        close: () -> Unit,
        saved: () -> Unit,
        draftOwner: String? = null,
        read: suspend (String) -> JsonValue = { vm.readCreatorPortal(it) },
        save: suspend (String, JsonValue) -> JsonValue = { path, body -> vm.actCreatorPortal(path, body = body) },
    ) {
        // Coroutine scope tied to this composition; the submit and start-from-latest jobs launched
        // in it are cancelled when the editor leaves composition.
        val scope = rememberCoroutineScope()
        // States remembered with `workId` as key reset when the work changes; those remembered
        // without a key (busy flags, errors, backup dialogs, generation) carry over to the next
        // work.
        val documentsState = remember(workId) { mutableStateOf<List<JsonValue>>(emptyList()) }
        var documents by documentsState
        val versionNameState = remember(workId) { mutableStateOf("") }
        var versionName by versionNameState
        // Bumped each time documents and drafts are replaced wholesale, and handed to the body
        // through its state holder.
        val editorGenerationState = remember { mutableIntStateOf(0) }
        var editorGeneration by editorGenerationState
        // Null keeps the backup list dialog closed; an empty list opens it with the "none" text.
        val backupChoicesState = remember { mutableStateOf<List<String>?>(null) }
        var backupChoices by backupChoicesState
        var viewingBackup by remember { mutableStateOf<WorkDetailsBackup?>(null) }
        // Holds a backup's id together with the content read when Delete was tapped; both go to
        // `deleteBackup` on confirmation.
        var deletingBackup by remember { mutableStateOf<Pair<String, String>?>(null) }
        var toolsOpen by remember { mutableStateOf(false) }
        // Set through the backup-file helper while a file import or export runs; blocks back
        // navigation and most actions.
        val fileBusyState = remember { mutableStateOf(false) }
        var fileBusy by fileBusyState
        val nameState = remember(workId) { mutableStateOf("") }
        var name by nameState
        // Key of the section being edited. If no loaded document has this key, `doc` is null and
        // submitting is disabled.
        val activeState = remember(workId) { mutableStateOf("description") }
        var active by activeState
        // Maps a document key to its edited text. It is a snapshot map, so changes recompose, and
        // it is cleared and refilled rather than reassigned because the body and the restore
        // helper hold this same instance.
        val drafts = remember(workId) { mutableStateMapOf<String, String>() }
        // Null when there is no draft owner. Local persistence is then skipped, the backup list is
        // empty and export stays disabled.
        val draftStore = remember(workId, draftOwner) {
            draftOwner?.let { WorkDetailsDraftStore(it, workId) }
        }
        val draftErrorState = remember { mutableStateOf("") }
        var draftError by draftErrorState
        // False until the load effect has tried to read the stored drafts. The SideEffect waits
        // for it so that the initially empty state cannot overwrite stored drafts before they are
        // read.
        val restoredState = remember(workId) { mutableStateOf(false) }
        var restored by restoredState
        // Set when reading stored drafts fails. Saving, importing and starting over are then held
        // back, so a store that could not be read is not overwritten.
        val storageBlockedState = remember { mutableStateOf(false) }
        var storageBlocked by storageBlockedState
        SideEffect {
            // Persist the current drafts once the stored ones were read back.
            if (draftStore != null && restored && !storageBlocked) {
                try {
                    // Runs after every successful recomposition, so the whole store is rewritten
                    // on any state change, not only on edits; `toMap()` hands over a plain copy of
                    // the drafts.
                    draftStore.save(documents, drafts.toMap())
                    draftError = ""
                } catch (exception: Exception) {
                    // A failure only records the message, and the next recomposition tries the
                    // write again.
                    draftError = exception.message ?: "本地草稿保存失败"
                }
            }
        }
        val submittingState = remember { mutableStateOf(false) }
        var submitting by submittingState
        // Set when a save throws, since the server may or may not have applied the change; cleared
        // after a successful save or load.
        val submissionUncertainState = remember { mutableStateOf(false) }
        var submissionUncertain by submissionUncertainState
        val busyState = remember { mutableStateOf(false) }
        var busy by busyState
        // Only read in this function; the body receives its holder and can set it.
        val mediaPendingState = remember { mutableStateOf(false) }
        var mediaPending by mediaPendingState
        val errorState = remember { mutableStateOf("") }
        var error by errorState
        val noticeState = remember { mutableStateOf("") }
        var notice by noticeState
        var discard by remember { mutableStateOf(false) }
        // Each increment restarts the load effect, which refetches from the server.
        val attemptState = remember { mutableIntStateOf(0) }
        var attempt by attemptState
        val portal = portalEncoded(workId)
        // Both reads and submissions use this endpoint.
        val path = "/api/apps/$portal/details-editor"

        // A document is dirty when its draft differs from the loaded content.
        val dirty = documents.any { document ->
            val draft = drafts[text(document, "key")]
            draft != null && draft != text(document, "content")
        }

        // Ignored while a load, media or file operation runs. Otherwise unsaved drafts route to
        // the discard dialog instead of closing.
        fun back() {
            if (busy || mediaPending || fileBusy) return
            if (dirty) discard = true else close()
        }

        fun restoreBackup(content: String) {
            try {
                val owner = checkNotNull(draftOwner) { "请登录" }
                val backup = decodeWorkDetailsBackup(content, owner, workId)
                if (!storageBlocked) {
                    draftStore?.save(backup.documents, backup.drafts)
                }
                documents = backup.documents
                drafts.clear()
                drafts.putAll(backup.drafts)
                editorGeneration += 1
                backupChoices = null
                restored = true
                draftError = ""
                error = ""
            } catch (exception: Exception) {
                error = exception.message ?: "备份读取失败"
            }
        }

        // Drops every draft and takes the server version. The store is written with no drafts
        // before in-memory state changes, so if that write throws, the editor keeps its drafts and
        // only shows the error.
        fun startFromLatest() {
            if (busy || mediaPending || fileBusy || storageBlocked) return
            scope.launch {
                busy = true
                error = ""
                try {
                    val value = read(path)
                    val latest = checkedWorkDetailsDocuments(value, workId)
                    draftStore?.save(latest, emptyMap())
                    documents = latest
                    drafts.clear()
                    name = text(value, "name")
                    versionName = text(value, "versionName")
                    submissionUncertain = false
                    editorGeneration += 1
                    notice = "已同步最新资料和审核状态"
                } catch (exception: CancellationException) {
                    throw exception
                } catch (exception: Exception) {
                    error = exception.message ?: "资料加载失败，请重试"
                } finally {
                    // Also clears `submitting`, which this path never sets, so a reset here cannot
                    // leave the submit flag stuck.
                    busy = false
                    submitting = false
                }
            }
        }

        // Always enabled, so system back always goes through `back()` and its dirty check.
        PlatformBackHandler(true, ::back)
        // Runs on entry, when `workId` changes and each time `attempt` is bumped; a new run
        // cancels the previous one.
        LaunchedEffect(workId, attempt) {
            busy = true
            error = ""
            // Stored drafts are read only once; later reloads reconcile the server copy against
            // the drafts already in memory.
            if (!restored) {
                try {
                    // A null result means nothing is stored. Otherwise the pair gives documents
                    // and drafts, which are merged into the current map.
                    draftStore?.read()?.let { restoredDrafts ->
                        documents = restoredDrafts.first
                        drafts.putAll(restoredDrafts.second)
                        notice = "已恢复此账号的本地草稿"
                    }
                } catch (exception: Exception) {
                    // A failed read blocks storage, and because that flag is not keyed by
                    // `workId`, it stays set if the work changes.
                    storageBlocked = true
                    draftError = exception.message ?: "本地草稿读取失败"
                }
                // Set even after a failed read, so the server load below still runs and the
                // SideEffect is governed by `storageBlocked`.
                restored = true
            }
            try {
                val value = read(path)
                val verifiedDocuments = checkedWorkDetailsDocuments(value, workId)
                // Combines the documents currently in memory, the verified server documents and a
                // copy of the drafts. The first element becomes the new document list and the
                // second the drafts that are kept.
                val reconciled = reconcileWorkDetails(
                    documents,
                    verifiedDocuments,
                    drafts.toMap(),
                )
                documents = reconciled.first
                submissionUncertain = false
                drafts.clear()
                drafts.putAll(reconciled.second)
                name = text(value, "name")
                versionName = text(value, "versionName")
                // Only reloads (attempt > 0) post a notice. `dirty` is the value from the
                // composition that launched this run, so it reflects drafts present before
                // reconciliation.
                if (attempt > 0) {
                    notice = if (dirty) {
                        "已同步其他资料，未保存栏目及其原始版本已保留"
                    } else {
                        "已同步最新资料和审核状态"
                    }
                }
            } catch (exception: CancellationException) {
                throw exception
            } catch (exception: Exception) {
                error = exception.message ?: "资料加载失败，请重试"
            } finally {
                busy = false
                submitting = false
            }
        }
        // Restoring goes through the state-holder form, which first keeps the current drafts as a backup.
        fun restoreHeld(content: String) = com.obrivex.android.ui.restoreBackup(
            draftOwner, workId, draftStore, drafts, storageBlockedState, restoredState, documentsState, noticeState,
            backupChoicesState, nameState, versionNameState, activeState, editorGenerationState, errorState,
            mutableStateOf(""), content,
        )
        // Imported file content goes to `restoreHeld`; the other callbacks report errors, toggle
        // `fileBusy` and post the export notice.
        val backupFiles = rememberWorkDetailsBackupFiles(
            ::restoreHeld,
            { error = it },
            { fileBusy = it },
            { notice = "草稿备份已导出" },
        )
        // The document for the active section, or null when none matches.
        val doc = documents.firstOrNull { text(it, "key") == active }
        WorkDetailsFrame(
            ::back,
            { toolsOpen = true },
            {
                Surface(shadowElevation = 3.dp) {
                    val documentKey = doc?.let { text(it, "key") }
                    val draft = documentKey?.let { drafts[it] }
                    TextButton(
                        onClick = {
                            val target = doc ?: return@TextButton
                            val targetKey = text(target, "key")
                            val content = drafts[targetKey] ?: return@TextButton
                            scope.launch {
                                submitting = true
                                busy = true
                                error = ""
                                try {
                                    // The request body is a JSON object with the section key and
                                    // draft text. The response is not used.
                                    save(
                                        path,
                                        JsonObject(
                                            mapOf(
                                                "key" to JsonString(targetKey),
                                                "content" to JsonString(content),
                                            ),
                                        ),
                                    )
                                    // Removing the draft lets the SideEffect drop it from the
                                    // store, and `saved()` tells the caller.
                                    drafts.remove(targetKey)
                                    submissionUncertain = false
                                    saved()
                                } catch (exception: CancellationException) {
                                    throw exception
                                } catch (exception: Exception) {
                                    // The draft stays in place, so the same text can be submitted
                                    // again.
                                    submissionUncertain = true
                                    error = exception.message ?: "保存失败，请重试后提交同一草稿"
                                } finally {
                                    busy = false
                                    submitting = false
                                }
                            }
                        },
                        enabled = doc != null && draft != null && draft != text(doc, "content") &&
                            !busy && !mediaPending && !fileBusy && !submitting,
                    ) {
                        Text("提交修改")
                    }
                }
            },
            {
                // The column's body: the issue guides, the section tabs and the section's editor.
                with(
                    WorkDetailsEditorBody(
                        draftStore, documentsState, drafts, dirty, scope, read, path, workId, draftOwner.orEmpty(),
                        nameState, versionNameState, activeState, doc, vm, draftErrorState, busyState,
                        mediaPendingState, fileBusyState, storageBlockedState, errorState, submissionUncertainState,
                        attemptState, editorGenerationState, noticeState, submittingState,
                    ),
                ) { Content() }
            },
        )
        if (toolsOpen) {
            CreatorSheet("资料工具", { toolsOpen = false }) {
                // Starting over is only offered while there are unsaved drafts.
                if (dirty) {
                    TextButton(
                        onClick = {
                            toolsOpen = false
                            startFromLatest()
                        },
                        enabled = !busy && !mediaPending && !fileBusy && !storageBlocked,
                    ) {
                        Text("从最新版重新开始")
                    }
                }
                // A reload keeps drafts, because the load effect reconciles them rather than
                // clearing them.
                TextButton(
                    onClick = {
                        attempt += 1
                        toolsOpen = false
                    },
                    enabled = !busy && !mediaPending && !fileBusy,
                ) {
                    Text("查看最新版")
                }
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    TextButton(
                        onClick = {
                            try {
                                // Without an owner, `checkNotNull` throws and its message becomes
                                // the shown error.
                                val owner = checkNotNull(draftOwner) { "请登录" }
                                val backup = encodeWorkDetailsBackup(
                                    owner,
                                    workId,
                                    name,
                                    versionName,
                                    documents,
                                    drafts.toMap(),
                                )
                                // Limit on the UTF-8 size: 16_777_216 = 16 × 1024 × 1024 bytes.
                                // Six million Chinese characters take 3 bytes each, about 18 MB,
                                // and are refused.
                                check(backup.encodeToByteArray().size <= 16_777_216) {
                                    "备份超过 16 MB，请精简内容后再导出"
                                }
                                // Slashes in the id become underscores, so id "a/b" exports as
                                // "作品草稿-a_b.json".
                                backupFiles.exportFile("作品草稿-${workId.replace('/', '_')}.json", backup)
                            } catch (exception: Exception) {
                                error = exception.message ?: "导出失败，当前修改已保留"
                            }
                        },
                        enabled = !busy && !mediaPending && !fileBusy && documents.isNotEmpty() &&
                            draftOwner != null,
                    ) {
                        Text("导出草稿备份")
                    }
                    // Import waits until stored drafts were read and storage is usable, so an
                    // import cannot race the first restore.
                    TextButton(
                        onClick = {
                            toolsOpen = false
                            backupFiles.importFile()
                        },
                        enabled = !busy && !mediaPending && !fileBusy && restored && !storageBlocked,
                    ) {
                        Text("导入草稿备份")
                    }
                }
                TextButton(
                    onClick = {
                        try {
                            error = ""
                            // With no store, the dialog opens on an empty list. On failure the
                            // sheet stays open and shows a fixed message.
                            backupChoices = draftStore?.backups() ?: emptyList()
                            toolsOpen = false
                        } catch (exception: Exception) {
                            error = "备份列表读取失败，当前修改已保留"
                        }
                    },
                    enabled = !busy && !mediaPending && !fileBusy,
                ) {
                    Text("导入前草稿")
                }
                PortalHint("官网与 APP 的备份可互相恢复。包含文字和已上传素材引用，不包含媒体文件本身。")
                HorizontalDivider()
                Text("提交与审核", style = MaterialTheme.typography.titleSmall)
                Text(
                    "编辑时保存本机草稿，点击提交修改才会提交当前栏目。需要审核的修改通过后生效，审核期间原内容继续展示。",
                    color = CreatorMuted,
                    fontSize = 13.sp,
                )
            }
        }
        // The dialog stays open while `backupChoices` is non-null; Close and dismiss set it back
        // to null.
        backupChoices?.let { choices ->
            AlertDialog(
                onDismissRequest = { backupChoices = null },
                confirmButton = {
                    TextButton(onClick = { backupChoices = null }) {
                        Text("关闭")
                    }
                },
                title = { Text("导入前草稿") },
                text = {
                    Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                        // Shows the shared error inside the dialog, with an action that reads the
                        // list again.
                        if (error.isNotBlank()) {
                            CreatorIssueGuide(
                                "备份处理未完成",
                                error,
                                listOf(
                                    CreatorIssueChoice(
                                        "重新读取备份列表",
                                        "当前编辑和原备份会保留。",
                                        CreatorIssueAction("重新读取列表", !fileBusy) {
                                            try {
                                                backupChoices = draftStore?.backups() ?: emptyList()
                                                error = ""
                                            } catch (exception: Exception) {
                                                error = exception.message ?: "备份列表读取失败"
                                            }
                                        },
                                        "读取列表不会恢复、覆盖或删除草稿。确认备份内容后，再选择恢复或导出。",
                                    ),
                                ),
                            )
                        }
                        Text("保留了导入或查看最新版前的修改，可先查看再恢复。")
                        if (choices.isEmpty()) {
                            Text("暂无导入前草稿")
                        }
                        choices.forEachIndexed { index, choice ->
                            val time = runCatching {
                                draftStore?.backupTime(choice)?.let { formatDateTime(it) }
                            }.getOrNull() ?: ""
                            // Labels count from 1, so index 0 shows as "草稿 1".
                            Text("草稿 ${index + 1} · ${time.ifBlank { "时间未知" }}")
                            TextButton(
                                onClick = {
                                    try {
                                        error = ""
                                        // The stored content is decoded against the current owner
                                        // and work before being shown read-only.
                                        viewingBackup = decodeWorkDetailsBackup(
                                            draftStore!!.readBackup(choice),
                                            draftOwner!!,
                                            workId,
                                        )
                                    } catch (exception: Exception) {
                                        error = exception.message ?: "备份读取失败"
                                    }
                                },
                                enabled = !fileBusy,
                            ) {
                                Text("查看")
                            }
                            Row {
                                TextButton(
                                    onClick = {
                                        try {
                                            restoreHeld(draftStore!!.readBackup(choice))
                                        } catch (exception: Exception) {
                                            error = exception.message ?: "备份读取失败"
                                        }
                                    },
                                    enabled = !fileBusy,
                                ) {
                                    Text("恢复")
                                }
                                TextButton(
                                    onClick = {
                                        try {
                                            // The file name uses the list position, not the backup
                                            // id, so exports from different lists can share a
                                            // name.
                                            backupFiles.exportFile(
                                                "作品草稿-$index.json",
                                                draftStore!!.readBackup(choice),
                                            )
                                        } catch (exception: Exception) {
                                            error = exception.message ?: "备份读取失败"
                                        }
                                    },
                                    enabled = !fileBusy,
                                ) {
                                    Text("导出")
                                }
                                TextButton(
                                    onClick = {
                                        try {
                                            // The content is read before confirmation, and the
                                            // confirm step passes it to the delete call with the
                                            // id.
                                            deletingBackup = choice to draftStore!!.readBackup(choice)
                                        } catch (exception: Exception) {
                                            error = exception.message ?: "备份读取失败"
                                        }
                                    },
                                    enabled = !fileBusy,
                                ) {
                                    Text("删除")
                                }
                            }
                        }
                    }
                },
            )
        }
        viewingBackup?.let { snapshot ->
            AlertDialog(
                onDismissRequest = { viewingBackup = null },
                confirmButton = {
                    TextButton(onClick = { viewingBackup = null }) {
                        Text("关闭")
                    }
                },
                title = { Text("草稿内容") },
                text = {
                    Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
                        Text("可长按选择并复制文字。图片和素材资料仍保留在备份中；查看不会替换当前修改。")
                        // Only sections that have a draft in the backup are listed.
                        snapshot.documents
                            .filter { snapshot.drafts.containsKey(text(it, "key")) }
                            .forEach { document ->
                                Text(text(document, "label"), style = MaterialTheme.typography.titleSmall)
                                // `getValue` cannot miss here, because the filter above kept only
                                // keys present in the drafts.
                                val value = snapshot.drafts.getValue(text(document, "key"))
                                if (text(document, "key") == "media") {
                                    // The media draft is shown through the media editor with no-op
                                    // callbacks, so viewing writes nothing back.
                                    WorkMediaEditor(vm, value, false, {}, {})
                                } else {
                                    SelectionContainer {
                                        Text(value)
                                    }
                                }
                            }
                    }
                },
            )
        }
        deletingBackup?.let { entry ->
            AlertDialog(
                onDismissRequest = { deletingBackup = null },
                confirmButton = {
                    TextButton(
                        onClick = {
                            try {
                                draftStore?.deleteBackup(entry.first, entry.second)
                                // After deleting, the list is read again so the dialog shows the
                                // current backups.
                                backupChoices = draftStore?.backups() ?: emptyList()
                                deletingBackup = null
                            } catch (exception: Exception) {
                                error = exception.message ?: "删除失败"
                                // The dialog closes on failure too, and the error shows in the
                                // list dialog.
                                deletingBackup = null
                            }
                        },
                    ) {
                        Text("删除")
                    }
                },
                dismissButton = {
                    TextButton(onClick = { deletingBackup = null }) {
                        Text("取消")
                    }
                },
                title = { Text("删除这份草稿？") },
                text = { Text("删除后无法恢复。") },
            )
        }
        if (discard) {
            AppConfirmationDialog(
                { discard = false },
                { Text("放弃修改？") },
                {
                    Column {
                        Text("未保存的修改将被丢弃。")
                        if (draftError.isNotBlank()) {
                            Text(draftError, color = MaterialTheme.colorScheme.error)
                        }
                    }
                },
                {
                    TextButton(
                        onClick = {
                            try {
                                // The store is cleared before the in-memory drafts. If that write
                                // throws, the drafts stay and the dialog remains open with the
                                // message.
                                draftStore?.save(documents, emptyMap())
                                drafts.clear()
                                discard = false
                                close()
                            } catch (exception: Exception) {
                                draftError = "草稿清除失败，请重试"
                            }
                        },
                    ) {
                        Text("放弃")
                    }
                },
                {
                    TextButton(onClick = { discard = false }) {
                        Text("继续编辑")
                    }
                },
                ConfirmationKind.Discard,
            )
        }
    }
}
