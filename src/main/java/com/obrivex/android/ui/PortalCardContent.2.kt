/*
 * Renders one deployment record as a card: a header with the work's icon, name and status, then
 * the access URL and its actions, a version-mismatch warning, an optional recovery guide and a
 * collapsible details section. The JSON rows and the caller-owned MutableState holders pass
 * straight through to PortalRecoveryAction and PortalDetailsContent. Edits made there land in the
 * caller's state, and the card recomposes from it.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CreatorWork

/**
 * Holds no state of its own except the remembered recovery action. Every mutable value is a
 * MutableState passed in by the caller, and every navigation goes through the supplied callbacks.
 */
@Composable
internal fun PortalCardContent(
    state: String,
    row: JsonValue,
    legacy: Boolean,
    url: String?,
    work: JsonValue?,
    currentRelease: Boolean,
    recovery: JsonValue?,
    result: PortalResource,
    onRefresh: () -> Unit,
    logsState: MutableState<String>,
    id: String,
    onOpenWork: (String) -> Unit,
    fresh: Boolean,
    onOpenCreator: (String) -> Unit,
    focusedIdState: MutableState<String>,
    deployments: List<JsonValue>,
    filterState: MutableState<String>,
    canCreate: Boolean,
    selectedState: MutableState<String>,
    creatingState: MutableState<Boolean>,
    mutable: Boolean,
    canStart: Boolean,
    name: String,
    path: String,
    active: Boolean,
    clipboard: ClipboardManager,
    onPreviewWork: (CreatorWork) -> Unit,
    mutationState: MutableState<PortalMutation>,
) {
    PortalCard {
        // 卡片头：作品展示图与名称、状态；没有展示图时不渲染图片占位。
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The image is composed only when the icon URL is non-blank, so a work without an icon
            // leaves no empty gap in the row.
            if (!work.text("iconUrl").isBlank()) {
                AsyncImage(
                    model = work.text("iconUrl"),
                    contentDescription = null,
                    modifier = Modifier.size(56.dp).clip(AppCorners.card),
                    contentScale = ContentScale.Fit,
                )
            }
            // The weight lets the name and status column take the width left beside the optional
            // 56dp image.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
                Text(name, fontWeight = FontWeight.Bold, fontSize = 17.sp)
                Text(
                    portalStatus(state),
                    color = if (active) Color(0xFF159345) else creatorMuted,
                    fontSize = 13.sp,
                )
            }
        }
        // Combines status, release version and hosting kind on one line; legacy selects the
        // container label instead of the static-page one.
        PortalHint("${portalStatus(state)} · v${row.text("releaseVersion")} · ${if (legacy) "历史容器托管" else "静态网页托管"}")
        // Copy and open actions appear only when a URL exists; a null URL shows the not-ready hint
        // instead.
        if (url != null) {
            SelectionContainer { Text(url, fontSize = 15.sp) }
            PortalActions {
                PortalButton("复制访问地址") { clipboard.setText(AnnotatedString(url)) }
                ExternalAction("用浏览器打开", url)
                // The safe call and let skip each external link when work is null or the field is
                // absent.
                work?.string("externalLandingUrl")?.let { ExternalAction("打开体验页", it) }
                work?.string("externalLauncherUrl")?.let { ExternalAction("打开启动器", it) }
            }
        } else {
            PortalHint("访问地址尚未就绪")
        }
        // 部署记录的版本与作品当前版本不一致时给出提示。
        if (work != null && !currentRelease) {
            // Shown only when work exists, because the message quotes the work's own version name
            // beside the record's release version.
            PortalHint("部署版本与作品当前版本不一致：此记录为 v${row.text("releaseVersion")}，当前作品为 v${work.text("versionName")}。"
                    + "请查看或开通当前审核版本，避免把旧地址当作新版。")
        }
        Text(
            if (currentRelease) "当前上线版本 v${row.text("releaseVersion")}" else "请核对上线版本",
            color = if (currentRelease) Color(0xFF159345) else creatorMuted,
            fontSize = 13.sp,
        )
        // 有可恢复问题时显示处理指引。
        recovery?.let {
            // The action is rebuilt only when one of these keys changes, so CreatorIssueGuide
            // receives the same instance across ordinary recompositions.
            val action = remember(
                result, onRefresh, logsState, id, work, onOpenWork, row, fresh, onOpenCreator, focusedIdState,
                deployments, filterState, canCreate, selectedState, creatingState, mutable, canStart, name, path,
            ) {
                PortalRecoveryAction(
                    result, onRefresh, work, fresh, canCreate, deployments, mutable, canStart, id, logsState,
                    onOpenWork, row, onOpenCreator, focusedIdState, filterState, selectedState, creatingState,
                    name, path, mutationState,
                )
            }
            CreatorIssueGuide(it, action)
        }
        // The title changes when a recovery guide is shown above it, so the guide's action stays
        // the main choice and the disclosure holds the rest.
        PortalDisclosure(if (recovery != null) "其他操作" else "运行详情与管理") {
            PortalDetailsContent(row, mutable, active, legacy, state, name, path, result, onRefresh, logsState, id, recovery, mutationState)
        }
    }
}
