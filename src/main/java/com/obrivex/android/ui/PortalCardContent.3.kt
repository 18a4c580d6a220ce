package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.PlayCircleOutline
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.obrivex.android.core.JsonValue

/** Card body for one work in the portal works list: summary, review notice and management actions. */
private class PortalCardContent(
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
    val tabState: MutableState<String?>,
    val select: (CreatorStudioSection) -> Unit,
    val mutationState: MutableState<PortalMutation?>,
    val reviews: PortalResource,
    val vm: AppViewModel,
    val refresh: () -> Unit,
) : @Composable ColumnScope.() -> Unit {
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
                PortalReviewNotice(review)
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
                PortalManageActionsContent(state, row, path, pending, reviews, versionsState, selectWork, vm, id, refresh, mutationState)
            })
            if (state == "DEPLOYING") {
                TextButton(onClick = { select(CreatorStudioSection.Deployments) }, shape = AppCorners.control) { Text("部署完成后开始公测\n在线运行处理") }
            }
        }
    }
}
