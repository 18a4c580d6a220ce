/*
 * Renders the body of the work-details editor: a local-draft failure guide, a header with the work
 * name and version, a status guide with reload and backup choices, a scrolling row of section
 * tabs, and an editor for the active section. All shared state arrives as `MutableState`,
 * `MutableIntState` or `SnapshotStateMap` holders, which the class reads through delegated
 * properties, so composition follows their changes. Edits never touch `documents`; they go into
 * `drafts`, keyed by section key. `saveDraft` persists `drafts` together with `documents` through
 * the store. `backupAndViewLatest` receives the raw holders so it can change them outside
 * composition.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

import kotlinx.coroutines.CoroutineScope

/**
 * Holds no state of its own. `dirty` and `doc` are plain values fixed when the instance is built,
 * while every other input is a state holder read live, so the holders may change between
 * recompositions but these two cannot.
 */
internal class WorkDetailsEditorBody(
    private val draftStore: WorkDetailsDraftStore?,
    private val documentsState: MutableState<List<JsonValue>>,
    private val drafts: SnapshotStateMap<String, String>,
    private val dirty: Boolean,
    private val scope: CoroutineScope,
    private val read: suspend (String) -> JsonValue,
    private val path: String,
    private val workId: String,
    private val draftOwner: String,
    private val nameState: MutableState<String>,
    private val versionNameState: MutableState<String>,
    private val activeState: MutableState<String>,
    private val doc: JsonValue?,
    private val vm: AppViewModel,
    private val draftErrorState: MutableState<String>,
    private val busyState: MutableState<Boolean>,
    private val mediaPendingState: MutableState<Boolean>,
    private val fileBusyState: MutableState<Boolean>,
    private val storageBlockedState: MutableState<Boolean>,
    private val errorState: MutableState<String>,
    private val submissionUncertainState: MutableState<Boolean>,
    private val attemptState: MutableIntState,
    private val editorGenerationState: MutableIntState,
    private val noticeState: MutableState<String>,
    private val submittingState: MutableState<Boolean>,
) {
    /**
     * Each delegated property reads its holder on every access, which subscribes the reading
     * composable. The `var` ones write straight back into the caller's holders, so tab switches,
     * media-pending flags, errors, reload attempts and notices are visible to whoever owns those
     * holders.
     */
    private val documents by documentsState
    private val name by nameState
    private val versionName by versionNameState
    private var active by activeState
    private val draftError by draftErrorState
    private val busy by busyState
    private var mediaPending by mediaPendingState
    private val fileBusy by fileBusyState
    private val storageBlocked by storageBlockedState
    private var error by errorState
    private val submissionUncertain by submissionUncertainState
    private var attempt by attemptState
    private val editorGeneration by editorGenerationState
    private var notice by noticeState

    /**
     * This is a `ColumnScope` extension, so its children are laid out in order inside the caller's
     * column rather than a column of their own.
     */
    @Composable
    fun ColumnScope.Content() {
            // Shown only while `draftError` is non-blank. Retry is disabled while any busy, media,
            // file or storage-blocked flag is set. It calls `saveDraft` synchronously from the
            // click handler, and a success there clears `draftError`, which hides this guide on
            // the next recomposition.
            draftError.takeIf(String::isNotBlank)?.let { currentError ->
                CreatorIssueGuide(
                    title = "本机草稿尚未保存",
                    reason = currentError,
                    choices = listOf(
                        CreatorIssueChoice(
                            title = "保留当前修改",
                            text = "检查设备空间，再保存本机草稿。",
                            action = CreatorIssueAction(
                                label = "重试保存草稿",
                                enabled = !busy && !mediaPending && !fileBusy && !storageBlocked,
                                run = { saveDraft(draftStore, drafts, documentsState, draftErrorState) },
                            ),
                            help = "此操作只保存本机草稿，不提交审核。读取失败时不要覆盖原草稿，可先从右上角导出当前修改。",
                        ),
                    ),
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Surface(shape = AppCorners.control, color = AppPalette.controlContainer) {
                    Icon(Icons.Default.Description, null, modifier = Modifier.padding(12.dp), tint = creatorOrange)
                }
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                    // The fallback title depends on `busy`, so a blank name reads as loading
                    // during a request and as not loaded otherwise.
                    Text(
                        text = name.ifBlank { if (busy) "正在读取作品资料…" else "作品资料暂未加载" },
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    if (versionName.isNotBlank()) {
                        Text("v$versionName", color = creatorMuted, fontSize = 12.sp)
                    }
                }
            }
            Text(
                "仅更新展示资料，不影响作品包与运行状态",
                color = creatorMuted,
                fontSize = 12.sp,
            )
            // The guide appears for an explicit error or for an uncertain submission. When `error`
            // is blank, the reason falls back to the fixed uncertain-submission text.
            if (error.isNotBlank() || submissionUncertain) {
                CreatorIssueGuide(
                    title = "资料处理未完成",
                    reason = error.ifBlank { "提交结果待确认，请先读取最新状态。输入内容已保留。" },
                    choices = listOfNotNull(
                        CreatorIssueChoice(
                            title = "核对最新状态",
                            text = "重新读取审核结果，保留当前修改。",
                            action = CreatorIssueAction(
                                label = "重新读取",
                                enabled = !busy && !mediaPending && !fileBusy,
                                run = { attempt += 1 },
                            ),
                            help = "发送结果不明确时先读取状态，不直接重复提交。未保存栏目的原始版本与输入保留。",
                        ),
                        CreatorIssueChoice(
                            title = "保留草稿并查看最新资料",
                            text = "先备份，再切换到服务器最新资料。",
                            action = CreatorIssueAction(
                                label = "备份并查看",
                                enabled = !busy && !mediaPending && !fileBusy && !storageBlocked,
                                run = {
                                    backupAndViewLatest(
                                        scope = scope,
                                        busyState = busyState,
                                        mediaPendingState = mediaPendingState,
                                        fileBusyState = fileBusyState,
                                        storageBlockedState = storageBlockedState,
                                        errorState = errorState,
                                        read = read,
                                        path = path,
                                        workId = workId,
                                        draftStore = draftStore,
                                        draftOwner = draftOwner,
                                        drafts = drafts,
                                        nameState = nameState,
                                        versionState = versionNameState,
                                        documentsState = documentsState,
                                        submissionUncertainState = submissionUncertainState,
                                        activeSectionState = activeState,
                                        editorGenerationState = editorGenerationState,
                                        noticeState = noticeState,
                                        submittingState = submittingState,
                                    )
                                },
                            ),
                            help = "当前编辑会保存到本机备份，然后显示服务器版本。可从右上角资料工具找回、复制或导出修改。",
                        ).takeIf { dirty },
                    ),
                )
            }
            // The spinner shows only on the first load. Once documents exist, a busy reload keeps
            // the tabs and editor in place instead.
            if (
                busy &&
                documents.isEmpty()
            ) {
                CircularProgressIndicator()
            }
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Tab order comes from `orderWorkDetailsSections`. A tab is selected when its
                // `key` text equals `active`, and clicking one also clears `notice` and `error` so
                // messages from another section do not linger.
                orderWorkDetailsSections(documents, versionName).forEach { section ->
                    val selected = active == text(section, "key")
                    Column(
                        modifier = Modifier.clickable(
                            enabled = !busy && !mediaPending && !fileBusy,
                        ) { active = text(section, "key"); notice = ""; error = "" }
                            .padding(horizontal = 12.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The not-submitted suffix appears only when a draft exists and differs
                        // from the section's content. For example, a draft of "abc" against
                        // content "abc" shows no suffix, and a missing draft makes the `let` yield
                        // null, which is not equal to true.
                        Text(
                            text = text(section, "label") +
                                if (
                                    drafts[text(section, "key")]?.let { it != text(section, "content") } == true
                                ) " · 未提交" else "",
                            modifier = Modifier.padding(vertical = 12.dp),
                            color = if (selected) creatorOrange else creatorMuted,
                            fontSize = 13.sp,
                            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                        )
                        // A fixed 2dp by 32dp underline, coloured only under the selected tab and
                        // transparent otherwise, so every tab keeps the same height.
                        Box(
                            Modifier
                                .height(2.dp)
                                .width(32.dp)
                                .background(if (selected) creatorOrange else androidx.compose.ui.graphics.Color.Transparent),
                        )
                    }
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // Everything inside is keyed by the document key, its revision and `editorGeneration`.
            // A change to any of them drops the remembered editor state below and rebuilds it from
            // current content, which is how a new server revision or a bumped generation resets
            // the editor.
            doc?.let { currentDocument -> key(text(currentDocument, "key"), text(doc, "revision"), editorGeneration) {
                // The status line reports unsubmitted changes whenever the active section's draft
                // differs from this document's content. Otherwise it shows the mapped server
                // status.
                Text(
                    text = if (drafts[active]?.let { it != text(doc, "content") } == true) "有未提交的修改"
                    else workDetailsStatus(text(doc, "status")),
                    color = creatorMuted,
                    fontSize = 12.sp,
                )
                if (text(doc, "reviewNote").isNotBlank()) {
                    PortalHint("审核意见：${text(doc, "reviewNote")}")
                }
                // A non-editable document still renders, but the `editable` flag also feeds every
                // editor's enabled state below, so nothing can be changed.
                if (!flag(doc, "editable")) {
                    PortalHint("此内容已被平台隐藏或删除，暂不可编辑。")
                }
                // A draft for the active section takes precedence over the document's stored
                // content.
                var content = drafts[active] ?: text(doc, "content")
                // The media editor reports its pending work through `mediaPending`, and that flag
                // disables tab switching, the guides' actions and this editor until it clears.
                if (active == "media") {
                    WorkMediaEditor(
                        vm = vm,
                        value = content,
                        enabled = !busy && !mediaPending && !fileBusy && flag(doc, "editable"),
                        change = { drafts["media"] = it },
                        pending = { mediaPending = it },
                    )
                } else if (active == "tagline") {
                    // Input longer than 180 characters is rejected whole rather than truncated, so
                    // a paste that would exceed the limit leaves the field unchanged.
                    OutlinedTextField(
                        value = content, onValueChange = { if (it.length <= 180) drafts[active] = it },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && !fileBusy && flag(doc, "editable"),
                        label = { Text("一句话介绍") },
                        minLines = 3,
                    )
                } else {
                    // Content that does not start with a block-level tag is treated as plain text.
                    val richContent = if (
                        Regex("^\\s*<(p|h[1-6]|ul|ol|blockquote|pre|img|figure|div|hr|mark)\\b", RegexOption.IGNORE_CASE)
                            .containsMatchIn(content)
                    ) content
                    else "<p>${postEscape(content).replace("\n", "<br>")}</p>"
                    // `remember` has no keys of its own, so the editor is built once from
                    // `richContent` and later changes to `content` reach it only through the
                    // enclosing `key` at 224.
                    val editor = remember { CommunityDocumentEditorState(richContent) }
                    // Reassigned on every recomposition so the callback always captures the
                    // current `doc`. It stores edits under the document's key rather than under
                    // `active`.
                    editor.onChange = { drafts[text(doc, "key")] = it }
                    // Called on every recomposition so the editor's editing state follows the
                    // busy, file and `editable` flags as they change.
                    editor.setEditingActive(!busy && !fileBusy && flag(doc, "editable"))
                    Surface(
                        shape = AppCorners.control,
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
                    ) { DocumentSurfaceContent(editor, doc, busyState, fileBusyState) }
                    // The character limit depends on the section. `description` allows 2000,
                    // `operationGuide` 1000 and `guide` 20000, and any other section falls back to
                    // 8000.
                    CommunityDocumentEditor(
                        state = editor,
                        editable = !busy && !fileBusy && flag(doc, "editable"),
                        maxCharacters = when (active) {
                            "description" -> 2000
                            "operationGuide" -> 1000
                            "guide" -> 20_000
                            else -> 8000
                        },
                    )
                }
            } }
            // Shown at the bottom of the body, and cleared whenever a tab is selected.
            if (notice.isNotBlank()) {
                Text(notice, color = MaterialTheme.colorScheme.primary)
            }
    }

    /**
     * Takes the holders as parameters rather than using the class fields. `map.toMap()` passes the
     * store a plain copy of the drafts, not the live snapshot map.
     */
    private fun saveDraft(
        store: WorkDetailsDraftStore?,
        map: SnapshotStateMap<String, String>,
        documents: MutableState<List<JsonValue>>,
        draftError: MutableState<String>,
    ) {
        // With a null store, nothing is written, yet `draftError` is still cleared. Any
        // `Exception` thrown by `save` is swallowed, replaced by a fixed retry message, and leaves
        // the drafts in memory untouched.
        try {
            store?.save(documents.value, map.toMap())
            draftError.value = ""
        } catch (_: Exception) {
            draftError.value = "草稿仍未写入，请检查设备剩余空间，保留页面并复制修改后重试。"
        }
    }

}
