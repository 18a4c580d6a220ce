/*
 * Compose screens for a creator portal that issue and revoke tool access codes and manage each
 * published web app's cloud data collections and backend rules. Each screen loads a listing with
 * portalResource, keyed by the revision it receives, and renders rows read through text and rows.
 * Every change to the server is wrapped in a ServiceAction and placed in a confirmation state.
 * ServiceActionDialog sends it through model.portalRequest, and on success runs the action's
 * callback, which resets local state and calls refresh.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import com.obrivex.android.core.JsonValue
import kotlinx.coroutines.launch

/**
 * Shows nothing while action is null. Otherwise it sends the request once on confirm, keeps the
 * dialog open with the failure message if the request throws, and blocks every way of closing it
 * while a request is in flight.
 */
@Composable
private fun ServiceActionDialog(
    model: AppViewModel,
    action: ServiceAction?,
    dismiss: () -> Unit,
) {
    // Both flags are keyed on action, so opening a different action starts with no spinner and no
    // old error.
    var running by remember(action) { mutableStateOf(false) }
    var error by remember(action) { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // The early return comes after the remember and rememberCoroutineScope calls, so those calls
    // run the same way whether or not an action is shown.
    val selected = action ?: return
    AppConfirmationDialog(
        { if (!running) dismiss() },
        { Text(selected.title) },
        {
            Column {
                Text(selected.message)
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        {
            ConfirmationButton(
                onClick = {
                    if (!running) {
                        running = true
                        scope.launch {
                            // Any thrown failure is caught and its message is shown in the dialog
                            // body, so the user can retry or cancel.
                            runCatching { model.portalRequest(selected.method, selected.path, selected.body) }
                                .onSuccess { result ->
                                    selected.completed(result)
                                    // The action's callback runs before dismiss, so state it sets,
                                    // such as a newly issued code, is in place when the dialog
                                    // closes.
                                    dismiss()
                                }
                                .onFailure { failure -> error = failure.message }
                            // This runs after either outcome, so a failed request turns the
                            // buttons back on.
                            running = false
                        }
                    }
                },
                enabled = !running,
            ) { Text(if (running) "处理中…" else "确认") }
        },
        { ConfirmationButton(onClick = dismiss, enabled = !running) { Text("取消") } },
        if (selected.method == "DELETE") ConfirmationKind.Delete else ConfirmationKind.Security,
    )
}

/**
 * Lists the account's tool access codes and creates new ones, up to ten active codes. A newly
 * issued code is held in release only until the user confirms it is saved. Release uses remember,
 * not rememberSaveable, so it is not restored along with the saveable state.
 */
@Composable
fun PortalToolConnection(
    vm: AppViewModel,
    revision: Int,
    refresh: () -> Unit,
) {
    val tokens = portalResource(vm, "/api/developer/tokens", revision)
    val guide = creatorGuideContent()
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var release by remember { mutableStateOf<JsonValue?>(null) }
    val confirmation = remember { mutableStateOf<ServiceAction?>(null) }
    val tokenRows = rows(tokens.data)
    // A row counts as active only when revokedAt is blank. For example, three rows with one
    // revoked give an activeCount of 2.
    val activeCount = tokenRows.count { row -> text(row, "revokedAt").isBlank() }
    val clipboard = LocalClipboardManager.current
    Column(Modifier.fillMaxSize()) {
        Box(Modifier.weight(1f)) {
            PortalPage("连接信任的 AI 制作工具", "自己在网页上传，可以跳过") {
                item { PortalResourceState(tokens, refresh) }
                release?.let { issued ->
                    item {
                        // This reads the token field of the create response passed to the
                        // callback, not a field from the listing.
                        val code = text(issued, "token")
                        Column(Modifier.fillMaxWidth()) {
                            PortalHint("完整授权码只显示这一次，请复制后交给信任的工具。")
                            Text(code)
                            Button(onClick = { clipboard.setText(AnnotatedString(code)) }) { Text("复制授权码") }
                            // Copies the guide's content field, then a blank line, then the code,
                            // so the instructions and the code can be pasted together.
                            TextButton(onClick = { clipboard.setText(AnnotatedString("${text(guide, "content")}\n\n$code")) }) { Text("复制连接说明") }
                            TextButton(onClick = { release = null }) { Text("我已保存") }
                        }
                    }
                }
                item { PortalHint("当前有效授权 $activeCount / 10") }
                // Rows are keyed by id, so ids in the listing must be unique for the lazy list.
                items(tokenRows, key = { text(it, "id") }) { row ->
                    Column(Modifier.fillMaxWidth()) {
                        Text(text(row, "name"))
                        if (text(row, "revokedAt").isBlank()) {
                            // Only unrevoked rows offer revoke, and the button stays disabled
                            // until the listing has loaded and while it reloads.
                            TextButton(
                                onClick = {
                                    confirmation.value = ServiceAction(
                                        "撤销工具授权",
                                        "撤销「${text(row, "name")}」后，使用它的工具将无法再访问。",
                                        "/api/developer/tokens/${portalEncoded(text(row, "id"))}",
                                        "DELETE",
                                        fields(),
                                    ) {
                                        // A successful revoke also hides any code still on screen,
                                        // then reloads the listing.
                                        release = null
                                        refresh()
                                    }
                                },
                                enabled = tokens.data != null && !tokens.loading,
                            ) { Text("撤销") }
                        } else {
                            PortalHint("已撤销")
                        }
                    }
                }
                item { if (tokens.data != null && tokenRows.isEmpty()) PortalHint("还没有工具授权。") }
                item { PortalHint("授权可以随时撤销，撤销后立即失效。") }
                item { PortalHint("不要把授权码发到聊天或公开的地方。") }
            }
        }
        // Creation is offered only after the listing loads, while fewer than ten codes are active,
        // and once any shown code has been dismissed, so at most one full code is on screen.
        CreatorBottomAction("创建工具授权", tokens.data != null && activeCount < 10 && release == null) { creating = true }
    }
    if (creating) {
        CreatorSheet("创建工具授权", { creating = false }) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it.take(60) },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("工具名称") },
                singleLine = true,
            )
            // A blank or whitespace-only name falls back to a default tool name. The button is
            // also disabled while another confirmation is pending, so two create requests cannot
            // be queued at once.
            Button(
                onClick = {
                    val toolName = name.trim().ifBlank { "我的发布工具" }
                    confirmation.value = ServiceAction(
                        "创建工具授权",
                        "为「$toolName」创建访问授权。完整授权码仅显示一次，请仅交给信任的工具。",
                        "/api/developer/tokens",
                        "POST",
                        fields("name" to toolName),
                    ) { issued ->
                        release = issued
                        // Clearing the name and closing the sheet happen only on success; a failed
                        // request leaves both for a retry.
                        name = ""
                        creating = false
                        refresh()
                    }
                },
                enabled = tokens.data != null && !tokens.loading && activeCount < 10 && release == null && confirmation.value == null,
                shape = AppCorners.control,
            ) { Text("创建授权") }
            // The hint says why creation is blocked before the listing loads, and otherwise shows
            // the count against the limit of ten.
            PortalHint(if (tokens.data == null) "读取授权列表后才能创建。" else "当前有效授权 $activeCount / 10")
        }
    }
    ServiceActionDialog(vm, confirmation.value) { confirmation.value = null }
}

/**
 * Picks one of the user's published web apps and a tab, then shows that app's collections or
 * rules.
 */
@Composable
fun PortalCloud(
    vm: AppViewModel,
    revision: Int,
    refresh: () -> Unit,
    select: (CreatorStudioSection) -> Unit,
) {
    val apps = portalResource(vm, "/api/apps/mine/manage", revision)
    var selected by rememberSaveable { mutableStateOf("") }
    var selectedTab by rememberSaveable { mutableStateOf("collections") }
    // Only apps whose status is PUBLISHED and whose appType is WEB can be picked.
    val published = rows(apps.data).filter { app ->
        text(app, "status") == "PUBLISHED" && text(app, "appType") == "WEB"
    }
    // A saved selection is used only if it is still among the published apps. Otherwise the first
    // published app's id is used, so a removed or unpublished app is replaced without a reset
    // step.
    val selectedApp = selected.takeIf { current -> published.any { text(it, "id") == current } }
        ?: text(published.firstOrNull(), "id")
    Column(Modifier.fillMaxSize()) {
        Column(Modifier.padding(horizontal = 16.dp)) {
            PortalResourceState(apps, refresh)
            // The empty id comes first as a placeholder entry, matching the blank selection used
            // when nothing is published.
            val choices = listOf("" to "选择作品") + published.map { row -> text(row, "id") to text(row, "name") }
            PortalSelect("选择已发布的网页作品", selectedApp, choices, apps.data != null) { selected = it }
            Spacer(Modifier.height(10.dp))
            CreatorSegments(listOf("collections" to "保存的数据", "functions" to "后台规则"), selectedTab) { selectedTab = it }
        }
        val saveableState = rememberSaveableStateHolder()
        // A blank selection shows the empty-state page, which links to publishing only once the
        // listing has loaded with no published apps.
        if (selectedApp.isBlank()) {
            PortalPage("作品云服务", "管理已发布作品的云数据与后台规则") {
                item {
                    if (apps.data != null && published.isEmpty()) {
                        Column(Modifier.fillMaxWidth()) {
                            PortalHint("还没有已发布的网页作品，发布后即可在这里管理云数据。")
                            TextButton(onClick = { select(CreatorStudioSection.Publish) }) { Text("去发布作品") }
                        }
                    }
                }
            }
        } else {
            // Saved state is scoped by app id and tab, so switching apps or tabs keeps a separate
            // set of remembered fields for each pair.
            saveableState.SaveableStateProvider("$selectedApp/$selectedTab") {
                if (selectedTab == "collections") PortalCloudCollections(vm, selectedApp, revision, refresh, select) else PortalCloudFunctions(vm, selectedApp, revision, refresh)
            }
        }
    }
}

/**
 * Lists one app's data collections, edits each collection's read and write rules, creates
 * collections and opens a dialog with a collection's recent records.
 */
@Composable
private fun PortalCloudCollections(model: AppViewModel, appId: String, revision: Int, refresh: () -> Unit, select: (CreatorStudioSection) -> Unit) {
    val path = "/api/cloud/manage/${portalEncoded(appId)}/collections"
    val data = portalResource(model, path, revision)
    var creating by rememberSaveable { mutableStateOf(false) }
    var name by rememberSaveable { mutableStateOf("") }
    var read by rememberSaveable { mutableStateOf("PLAYER") }
    var write by rememberSaveable { mutableStateOf("OWNER") }
    // The state object itself is kept so it can be passed to the delete action together with the
    // delegated variable used here.
    val openingNameState = rememberSaveable { mutableStateOf<String?>(null) }
    var openingName by openingNameState
    val confirmation = remember { mutableStateOf<ServiceAction?>(null) }
    val readOptions = listOf("WORLD" to "所有人可查看", "PLAYER" to "登录用户只看自己的")
    val writeOptions = listOf("OWNER" to "用户只改自己的", "SERVER" to "只允许服务器修改")
    PortalPage("保存的数据", "例如玩家进度和成绩；先在作品中保存一次，再查看记录") {
        item { PortalResourceState(data, refresh) }
        item { if (data.data != null && rows(data.data).isEmpty()) PortalHint("还没有数据集合。") }
        item { Button(onClick = { creating = true }, shape = AppCorners.control) { Text("新建数据集合") } }
        // Collections are keyed by name, which the create check below keeps unique.
        items(rows(data.data), key = { text(it, "name") }) { row ->
            val collection = text(row, "name")
            // Per-row edits are remembered against the row value, so a changed row from a reload
            // starts again from the server's rules.
            val rowReadState = remember(row) { mutableStateOf(text(row, "readRule")) }
            var rowRead by rowReadState
            val rowWriteState = remember(row) { mutableStateOf(text(row, "writeRule")) }
            var rowWrite by rowWriteState
            Column(Modifier.fillMaxWidth()) {
                Text(collection)
                PortalSelect("谁能读取", rowRead, readOptions) { rowRead = it }
                PortalSelect("谁能写入", rowWrite, writeOptions) { rowWrite = it }
                TextButton(onClick = { openingName = collection }) { Text("查看记录") }
                TextButton(onClick = PortalCloudUpdatePermissionAction(row, "$path/$collection", rowReadState, rowWriteState, refresh, confirmation)) { Text("保存权限") }
                TextButton(onClick = PortalCloudDeleteAction(row, "$path/$collection", refresh, openingNameState, confirmation)) { Text("删除集合") }
            }
        }
    }
    if (creating) {
        CreatorSheet("新建数据集合", { creating = false }) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("集合名称") },
                singleLine = true,
            )
            PortalSelect("谁能读取", read, readOptions) { read = it }
            PortalSelect("谁能写入", write, writeOptions) { write = it }
            // The name must be a lowercase letter followed by 1 to 31 lowercase letters, digits or
            // underscores, so 2 to 32 characters. For example, "ab" passes while "a" and "1ab"
            // fail, and so does any name already in the listing.
            val valid = Regex("[a-z][a-z0-9_]{1,31}").matches(name.trim()) &&
                rows(data.data).none { row -> text(row, "name") == name.trim() }
            PortalHint("2–32 个字符，以小写英文字母开头，可带数字和下划线，不能与已有集合重名。")
            Button(
                onClick = {
                    confirmation.value = ServiceAction(
                        "建立数据集合",
                        "创建 ${name.trim()}，按选定的读写权限生效。",
                        "$path/${name.trim()}",
                        "PUT",
                        fields("readRule" to read, "writeRule" to write),
                    ) {
                        name = ""
                        creating = false
                        refresh()
                    }
                },
                enabled = valid && data.data != null && !data.loading,
                shape = AppCorners.control,
            ) { Text("创建") }
        }
    }
    // While a collection name is set, the dialog requests up to 50 records and shows each one as
    // its JSON text.
    openingName?.let { collection ->
        PortalReadDialog(
            model,
            "$path/${portalEncoded(collection)}/docs?limit=50",
            revision,
            "$collection · 最近 50 条记录",
            { openingName = null },
        ) { document -> Text(document.toString()) }
    }
    ServiceActionDialog(model, confirmation.value) { confirmation.value = null }
}

/**
 * Lists one app's backend rules and, once one is picked, shows an editor with a test run. The
 * mutable state objects are passed to the helper composables so they can read and change the
 * editor's name, code and input directly.
 */
@Composable
private fun PortalCloudFunctions(model: AppViewModel, appId: String, revision: Int, refresh: () -> Unit) {
    val path = "/api/cloud/manage/${portalEncoded(appId)}/functions"
    val data = portalResource(model, path, revision)
    val editingState = rememberSaveable { mutableStateOf(false) }
    var editing by editingState
    val nameState = rememberSaveable { mutableStateOf("") }
    var name by nameState
    val codeState = rememberSaveable { mutableStateOf("") }
    var code by codeState
    // savedCode holds the code as last loaded, so edits can be detected by comparing it with code.
    val savedCodeState = rememberSaveable { mutableStateOf("") }
    var savedCode by savedCodeState
    val inputState = rememberSaveable { mutableStateOf("{}") }
    var input by inputState
    // Test output and a pending switch request use remember, not rememberSaveable, so they are not
    // restored along with the saveable fields.
    val outputState = remember { mutableStateOf("") }
    var output by outputState
    val replacementState = remember { mutableStateOf<JsonValue?>(null) }
    var replacement by replacementState
    val confirmation = remember { mutableStateOf<ServiceAction?>(null) }
    val changed = code != savedCode
    // The picked rule is found again in the current listing by its trimmed name, and is null if no
    // row matches.
    val selected = rows(data.data).firstOrNull { row -> text(row, "name") == name.trim() }
    val ready = data.data != null && !data.loading

    // Loads a rule into the editor and sets savedCode equal to code, so a freshly chosen rule
    // counts as unchanged. The test input is reset to "{}" and any earlier output is cleared.
    fun choose(rule: JsonValue) {
        editing = true
        name = text(rule, "name")
        code = text(rule, "code")
        savedCode = code
        input = "{}"
        output = ""
    }

    PortalPage("后台规则（开发者）", "修改并保存会影响当前作品；添加功能可交给 AI 在项目中完成") {
        item { PortalResourceState(data, refresh) }
        // The deployed functions to pick from, then the picked one's editor and test run.
        if (!editing) item { PortalCloudSection(ready, data, changed, editingState, nameState, codeState, savedCodeState, inputState, replacementState, outputState) }
        if (editing) item {
            TextButton(onClick = { editing = false }) { Text("返回规则列表") }
        }
        if (editing) item {
            // The helper returns a function that is then called with this item's scope to draw the
            // editor.
            PortalCloudFunctionsItemContent(
                nameState, codeState, changed, selected, ready, path, savedCodeState, refresh, inputState, outputState,
                confirmation, editingState,
            )(this)
        }
    }
    // A rule waiting in replacement means a switch was requested. Confirming loads it and drops
    // the current edits, while cancelling only clears the request.
    replacement?.let { rule ->
        AppConfirmationDialog(
            { replacement = null },
            { Text("放弃未保存的修改？") },
            { Text("切换到其他规则会丢失当前未保存的修改。") },
            {
                ConfirmationButton(onClick = {
                    choose(rule)
                    replacement = null
                }) { Text("放弃并切换") }
            },
            { ConfirmationButton(onClick = { replacement = null }) { Text("继续编辑") } },
            ConfirmationKind.Discard,
        )
    }
    ServiceActionDialog(model, confirmation.value) { confirmation.value = null }
}

/**
 * Builds a JSON object whose values are all strings. No pairs give an empty object, and with a
 * repeated key the last pair wins because associate keeps the later entry.
 */
internal fun fields(vararg pairs: Pair<String, String>): JsonValue =
    JsonValue.obj(pairs.associate { it.first to JsonValue.str(it.second) })
