package com.obrivex.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Text
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.core.JsonValue
import com.obrivex.android.platform.CreatorWork
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.TextButton

internal class PortalCardContent(
    private val supported: Boolean,
    private val customDelegate: MutableState<Boolean>,
    private val onApply: (String, String, String) -> Unit,
    private val today: String,
    private val presetDelegate: MutableState<String>,
    private val startDelegate: MutableState<String>,
    private val endDelegate: MutableState<String>,
    private val result: PortalResource,
    private val appDelegate: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // Month, last-month and custom ranges are offered only when supported. The month cases
        // assume today is "yyyy-MM-dd", so take(7) plus "-01" gives the first of the current
        // month.
        AnalyticsSelect("时间范围", presetDelegate.value, listOf("7" to "近 7 天", "30" to "近 30 天", "90" to "近 90 天") + if (supported) listOf("month" to "本月", "lastMonth" to "上月", "custom" to "自选区间") else emptyList(), modifier = Modifier.weight(1f)) { value ->
            when (value) {
                "custom" -> customDelegate.value = true
                "month" -> onApply(today.take(7) + "-01", today, value)
                // One day before the first of this month is the last day of the previous month.
                "lastMonth" -> portalShift(today.take(7) + "-01", -1).let { previous -> onApply(previous.take(7) + "-01", previous, value) }
                else -> {
                    // A day-count preset is stored directly and clears any explicit start and end,
                    // while month presets go through onApply with concrete dates.
                    presetDelegate.value = value
                    startDelegate.value = ""
                    endDelegate.value = ""
                }
            }
        }
        // "appOptions" wins over "apps" when both exist. The leading blank id is the all-works
        // entry, so the list is never empty.
        val apps = listOf("" to "全部作品") + rows(result.data?.get("appOptions") ?: result.data?.get("apps")).map { row -> text(row, "id") to text(row, "name") }
        AnalyticsSelect("作品", appDelegate.value, apps, supported, Modifier.weight(1f)) { appDelegate.value = it }
        }
    }
}

/*
 * Renders one deployment record as a card: a header with the work's icon, name and status, then
 * the access URL and its actions, a version-mismatch warning, an optional recovery guide and a
 * collapsible details section. The JSON rows and the caller-owned MutableState holders pass
 * straight through to PortalRecoveryAction and PortalDetailsContent. Edits made there land in the
 * caller's state, and the card recomposes from it.
 */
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
    logsState: MutableState<String?>,
    id: String,
    onOpenWork: (String) -> Unit,
    fresh: Boolean,
    onOpenCreator: (String) -> Unit,
    focusedIdState: MutableState<String?>,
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
    mutationState: MutableState<PortalMutation?>,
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
                RecoveryActionFunction(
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
            PortalDisclosureContent(row, mutable, active, legacy, state, name, path, result, onRefresh, logsState, id, recovery, mutationState)
        }
    }
}

/** Card body for one work in the portal works list: summary, review notice and management actions. */
internal class PortalWorkCardContent(
    val row: JsonValue,
    val review: JsonValue?,
    val pending: Boolean,
    val state: String,
    val versionsState: MutableState<String?>,
    val id: String,
    val editingDetailsState: MutableState<String?>,
    val creatorWeb: (String) -> Unit,
    val path: String,
    val selectWork: (String?) -> Unit,
    val tabState: MutableState<String>,
    val select: (CreatorStudioSection) -> Unit,
    val mutationState: MutableState<PortalMutation?>,
    val reviews: PortalResource,
    val vm: AppViewModel,
    val refresh: () -> Unit,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            row.text("iconUrl").takeIf { it.isNotBlank() }?.let { icon -> AsyncImage(icon, null, Modifier.size(48.dp).clip(AppCorners.card), contentScale = ContentScale.Fit) }
            // Weight 1 lets the name column take the leftover width, keeping the status hint at
            // the end even without an icon.
            Column(Modifier.weight(1f)) {
                Text(row.text("name"), fontWeight = FontWeight.Bold, fontSize = 17.sp)
                PortalHint(portalType(row.text("appType")) + " · " + row.text("category").ifBlank { "未分类" })
            }
            PortalHint(portalStatus(state))
        }
        // The cover is shown at 16:9 and fitted, so other shapes are letterboxed on black.
        row.text("coverUrl").takeIf { it.isNotBlank() }?.let { cover -> AsyncImage(cover, "作品封面", Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(AppCorners.card).background(Color.Black), contentScale = ContentScale.Fit) }
        if (row.text("tagline").isNotBlank()) {
            Text(row.text("tagline"), fontSize = 13.sp)
        }
        PortalHint("版本 ${row.text("versionName").ifBlank { "未提供" }} · ${updated(row)}")
        CreatorWorkMetrics(row, Modifier.clip(AppCorners.card))
        // The review notice shows only when a review exists and the work is pending, the review
        // flags actionRequired, or the work is deploying. Otherwise the review history stays
        // behind the reviews tab.
        if (review != null && (pending || review.flag("actionRequired") || state == "DEPLOYING")) {
            PortalDisclosure(portalStatus(review.text("state")), content = {
                ReviewDisclosureContent(review)(scope)
            })
        }
        Column(Modifier.fillMaxWidth()) {
            // Version history is offered only for works that have gone live, whether published or
            // hidden.
            if (state == "PUBLISHED" || state == "HIDDEN") {
                CreatorRow(
                    title = "版本历史",
                    detail = "查看更新与回滚",
                    systemIcon = Icons.Default.Layers,
                    onClick = { versionsState.value = id },
                )
            }
            // Details can be edited only once the work is published or hidden.
            if (state == "PUBLISHED" || state == "HIDDEN") {
                CreatorRow(
                    title = "编辑作品资料",
                    detail = "图标、图片、视频、介绍与官方内容",
                    systemIcon = Icons.Default.Edit,
                    onClick = { editingDetailsState.value = id },
                )
            }
            // Uploading is blocked while a review is pending and in the DEPLOYING, ARCHIVED and
            // DELETING states. The id is encoded because it goes into the query string of the
            // creator web path.
            if (!pending && state !in setOf("DEPLOYING", "ARCHIVED", "DELETING")) {
                CreatorRow(
                    title = "上传新版本",
                    detail = "在电脑继续，保留历史版本",
                    systemIcon = Icons.Default.Upload,
                    onClick = { creatorWeb("/publish?edit=${id.portalEncoded()}") },
                )
            }
            // Only drafts can be submitted. The mutation posts to this work's path plus "/submit"
            // after confirmation.
            if (state == "DRAFT") {
                TextButton(onClick = {
                    mutationState.value = PortalMutation(
                        title = "提交审核",
                        message = "提交「${row.text("name")}」进行审核？",
                        path = "$path/submit",
                    )
                }, shape = AppCorners.control) { Text("提交审核\n电脑创作中心处理") }
            }
            // A null review yields a null state, which is in none of the three review states, so
            // withdraw only appears while a review is in progress and the work is not being
            // deleted.
            if (state != "DELETING" && review?.text("state") in setOf("AUTO_REVIEW", "HUMAN_REVIEW", "SECOND_REVIEW")) {
                TextButton(onClick = {
                    mutationState.value = PortalMutation(
                        title = "撤回审核",
                        message = "撤回后需重新提交审核。",
                        path = "$path/withdraw",
                    )
                }, shape = AppCorners.control) { Text("撤回审核\n电脑创作中心处理") }
            }
            // The selection is cleared before switching to the reviews tab, so the list view shows
            // instead of this work's detail.
            CreatorRow(
                title = "审核记录",
                detail = null,
                systemIcon = Icons.Default.History,
                onClick = {
                    selectWork(null)
                    tabState.value = "reviews"
                },
            )
            // As with reviews, the selection is cleared first so the deployments section opens on
            // its own list.
            CreatorRow(
                title = "在线运行",
                detail = null,
                systemIcon = Icons.Default.PlayCircleOutline,
                onClick = {
                    selectWork(null)
                    select(CreatorStudioSection.Deployments)
                },
            )
            PortalDisclosure("更多管理操作", content = {
                with(PortalDisclosureActions(state, row, path, pending, reviews, versionsState, selectWork, vm, id, refresh, mutationState)) { Render() }
            })
            if (state == "DEPLOYING") {
                TextButton(onClick = { select(CreatorStudioSection.Deployments) }, shape = AppCorners.control) { Text("部署完成后开始公测\n在线运行处理") }
            }
        }
    }
}
