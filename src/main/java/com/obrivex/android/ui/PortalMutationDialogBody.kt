/*
 * Builds the scrollable body of a mutation confirm dialog: the mutation's message, followed by a
 * guide once an error is set. The error text is turned into a key and looked up in the
 * publishIssueTemplates object of the loaded content. When a template matches, the guide is built
 * from it and its buttons route by target. When none matches, a fixed guide offers only to close
 * the dialog and reload. Because the body reads the error and busy MutableState values, it
 * recomposes when either one changes.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.obrivex.android.core.JsonValue

internal class PortalMutationDialogBody(
    private val action: PortalMutation,
    private val error: MutableState<String?>,
    private val content: JsonValue?,
    private val dismiss: () -> Unit,
    private val refresh: () -> Unit,
    private val web: (String) -> Unit,
    private val busy: MutableState<Boolean>,
) {
    @Composable
    fun Content() = Column(
        Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState())) {
        Text(action.message)
        error.value?.let { message ->
            val templates = content?.get("publishIssueTemplates")
            // This stays null when there is no content, no templates object or no template for the
            // derived key, and any of these leads to the fallback branch.
            val issue = templates?.get(creatorPublishIssueKey(message))
            if (issue != null) {
                // For example, "/api/apps/42/submit" becomes "42". A path without these affixes is
                // kept unchanged.
                val appId = action.path.removePrefix("/api/apps/").removeSuffix("/submit")
                // The mapping lambda is remembered, so it is rebuilt only when a callback or appId
                // changes. Unknown targets get a no-op action with the flag set to false.
                val open = remember(dismiss, refresh, web, appId) {
                    { target: String, label: String ->
                        when (target) {
                            "works" -> CreatorIssueAction(label) { dismiss(); refresh() }
                            "files", "version" -> CreatorIssueAction(label) { web("/publish?edit=$appId") }
                            "hosting" -> CreatorIssueAction(label) { web("/hosting?app=$appId") }
                            "verification" -> CreatorIssueAction(label) { web("/verification") }
                            else -> CreatorIssueAction(label, false) {}
                        }
                    }
                }
                // The template's fields are copied and a reason entry holding the raw error text
                // is added, replacing any reason the template already had. A non-object template
                // contributes only the reason.
                CreatorIssueGuide(JsonValue.obj(issue.objectValue.orEmpty() + ("reason" to JsonValue.str(message))), open)
            } else {
                val enabled = !busy.value
                // The action closes the dialog before refreshing, so the reload happens with the
                // dialog already closed.
                val refreshAction = remember(dismiss, refresh) { { dismiss(); refresh() } }
                // 没有对应模板时，只提供重新读取最新状态；请求进行中时禁用。
                CreatorIssueGuide("操作结果待核对", message, listOf(CreatorIssueChoice(
                    "先查看最新状态",
                    "关闭此确认框并重新读取；确认尚未完成后，再发起操作。",
                    CreatorIssueAction("查看最新状态", enabled, refreshAction),
                    "网络中断时，服务器可能已完成操作。不要直接重复提交、付款或删除。"
                )))
            }
        }
    }
}
