/*
 * Renders an edit-and-test card for one cloud function, built entirely from state holders and
 * snapshots passed in by the caller. Every text field writes its shared MutableState and clears
 * result, so earlier output never sits beside changed input. No button calls the service itself:
 * each stores a ServiceAction in action, holding a method, a path under path, fields and a
 * follow-up block that updates local state and then calls refresh. An empty baseline means the
 * card is editing a new function, and a non-empty baseline means an existing one was picked.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

import com.obrivex.android.core.JsonValue

/**
 * name, code and event hold the edited text. dirty, saved and ready are read-only snapshots from
 * the caller. A non-empty baseline marks code loaded from an existing function.
 */
internal class PortalCloudFunctionsItemContent(
    private val name: MutableState<String>,
    private val code: MutableState<String>,
    private val dirty: Boolean,
    private val saved: JsonValue?,
    private val ready: Boolean,
    private val path: String,
    private val baseline: MutableState<String>,
    private val refresh: () -> Unit,
    private val event: MutableState<String>,
    private val result: MutableState<String>,
    private val action: MutableState<ServiceAction?>,
    private val editing: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // A blank or whitespace-only name falls back to the new-rule title.
        PortalCard(name.value.ifBlank { "新建规则" } + " · 编辑与测试") {
                            // The name is locked once baseline is set, because the save, test and
                            // delete paths are all built from name.
                            OutlinedTextField(
                                value = name.value,
                                onValueChange = { name.value = it; result.value = "" },
                                modifier = Modifier.fillMaxWidth(),
                                enabled = baseline.value.isEmpty(),
                                label = { Text("函数名，例如 scoreMatch") },
                                singleLine = true
                            )
                            OutlinedTextField(
                                value = code.value,
                                onValueChange = { code.value = it; result.value = "" },
                                modifier = Modifier.fillMaxWidth(),
                                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 14.sp),
                                label = { Text("规则代码 · service/functions/${'$'}{name}.js") },
                                minLines = 10,
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedContainerColor = creatorInk,
                                unfocusedContainerColor = creatorInk,
                                unfocusedLabelColor = creatorMuted
                            ))
                            // Which hint appears depends only on dirty, which the caller computes.
                            PortalHint(
                                if (dirty) "当前代码尚未部署，保存后才能测试。离开创作者中心前，请复制代码自行保存。" else "测试运行服务器已部署的代码。"
                            )
                            PortalHint("在线改动只保存在平台，请同步回项目 functions/ 目录。下次发布时，包内没有的函数会被移除。")
                            // An existing function can only be saved after it has been picked from the list.
                            val savable = name.value.trim().matches(Regex("[a-z][a-z0-9_]{1,30}")) &&
                                code.value.isNotBlank() &&
                                (saved == null || baseline.value.isNotEmpty())
                            // This shows exactly when the third condition of savable fails: the
                            // name matches a saved function that was not picked from the list.
                            if (saved != null && baseline.value.isEmpty()) PortalHint("这个函数已经存在，请从上方选择它，或换一个名称。")
                            // The button is enabled only if ready and savable both hold. For
                            // example, "scoreMatch" fails the pattern because of the uppercase M,
                            // "a" is too short (2 to 31 characters are needed), and "score_match"
                            // passes.
                            Button(onClick = {
                                    action.value = ServiceAction("保存并部署", "立即更新 ${name.value.trim()}.js 的线上规则，可能影响正在使用的作品。请同时把修改同步回项目。", "$path/${name.value.trim()}", "PUT", fields("code" to code.value)) {
                                        // Code text read back from `it` is kept when non-blank;
                                        // otherwise the local text stays. Copying it into baseline
                                        // keeps the name locked.
                                        code.value = text(it, "code").ifBlank { code.value }
                                        baseline.value = code.value
                                        result.value = "已保存并部署，线上已生效。请同步回项目 functions/ 目录。"
                                        refresh()
                                    }
                                }, enabled = ready && savable, shape = AppCorners.control) { Text("保存并部署") }
                            OutlinedTextField(
                                value = event.value,
                                onValueChange = { event.value = it; result.value = "" },
                                modifier = Modifier.fillMaxWidth(),
                                label = { Text("测试输入 event（JSON）") },
                                minLines = 2
                            )
                            PortalHint("测试运行也可能写入当前作品的真实数据。")
                            // The event is re-parsed on each recomposition. Any parse failure
                            // becomes null, which disables testing and shows the hint below.
                            val parsedEvent = runCatching { JsonValue.parse(event.value) }.getOrNull()
                            PortalActions {
                                // This is offered only for a name with no saved function and no
                                // loaded baseline. After it runs, the form is cleared and editing
                                // is turned off.
                                portalAction("部署并保存", ready && savable && saved == null && baseline.value.isEmpty()) {
                                    action.value = ServiceAction("部署云函数", "新增 ${name.value.trim()}.js 并立即生效。请同时把函数文件同步回项目。", "$path/upsert", "POST", fields("name" to name.value.trim(), "code" to code.value)) {
                                        name.value = ""; code.value = ""; editing.value = false
                                        refresh()
                                    }
                                }
                                // Testing needs a saved function and valid JSON but ignores dirty,
                                // so unsaved edits are not what runs. The logs replace result.
                                portalAction("立即测试", ready && saved != null && parsedEvent != null) {
                                    action.value = ServiceAction("测试云函数", "运行 ${name.value.trim()} 并返回结果及日志。", "$path/${name.value.trim()}/test", "POST", fields("event" to event.value)) { result.value = text(it, "logs"); refresh() }
                                }
                                // Deletion needs only ready and a saved function. The summary read
                                // from `it` is shown as the result.
                                portalAction("删除函数", ready && saved != null, destructive = true) {
                                    action.value = ServiceAction("删除云函数", "立即从 ${name.value.trim()} 的线上环境移除。请同时从项目 functions/ 目录中删除对应文件。", "$path/${name.value.trim()}", "DELETE") {
                                        result.value = text(it, "summary"); refresh()
                                    }
                                }
                            }
                            if (parsedEvent == null) PortalHint("测试内容不是有效 JSON，请使用英文双引号并检查格式。")
                            // The result is shown only when non-blank, inside a selection
                            // container so its text can be selected.
                            if (result.value.isNotBlank()) SelectionContainer {
                            Text(result.value, color = MaterialTheme.colorScheme.onSurface)
                        }
                        }

    }
}
