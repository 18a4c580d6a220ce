package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Flag
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppDetail
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.BulletComment
import com.obrivex.android.platform.CommunityPostType
import kotlinx.coroutines.launch

/**
 * A work's detail page on Home: back and report, the artwork, title and author (opens the author
 * page), the metric strip with favourite, gold/dirt vote and honors, the run button, the APK
 * download button (signed in, when the work offers a package) and the work's description from the
 * loaded detail, with its loading and error states.
 */
@Composable
internal fun homeStoreAppDetailPage(
    vm: AppViewModel,
    modifier: Modifier,
    listing: AppListing,
    detail: AppDetail?,
    detailLoading: Boolean,
    likeSelected: Boolean,
    favoriteSelected: Boolean,
    reactionBusy: Boolean,
    bullets: List<BulletComment>,
    bulletsLoading: Boolean,
    bulletError: String?,
    isLoggedIn: Boolean,
    onRequestLoginForComment: () -> Unit,
    onRequestLoginForShare: () -> Unit,
    onRequestLoginForFollow: () -> Unit,
    onShareToCommunity: (CommunityPostType) -> Unit,
    onBack: () -> Unit,
    onToggleLike: () -> Unit,
    onToggleFavorite: () -> Unit,
    onLoadBullets: () -> Unit,
    onRefreshBullets: () -> Unit,
    onSubmitBullet: (String, String?, List<String>, List<String>, (Boolean, String?) -> Unit) -> Unit,
    onDeleteBullet: (BulletComment, (Boolean) -> Unit) -> Unit,
    bottomInset: Dp,
    onOpenAuthor: () -> Unit,
    onOpenRun: () -> Unit,
    onFullscreenChanged: (Boolean) -> Unit,
    showReport: Boolean,
    onReport: () -> Unit,
    error: Boolean,
) {
    val work = detail?.listing ?: listing
    val listState = rememberLazyListState()
    val workVote = rememberWorkVote(work.id)
    val apkDownloadBusy = remember(work.id) { mutableStateOf(false) }
    val apkDownloadScope = rememberCoroutineScope()
    val apkDownloadAvailable = supportsWorkApkDownload() && work.androidDownloadAvailable
    Surface(modifier, color = MaterialTheme.colorScheme.background) {
        LazyColumn(state = listState, contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = bottomInset + 24.dp)) {
            item {
                Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "返回") }
                    Text(work.title, Modifier.weight(1f), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    if (showReport) {
                        IconButton(onClick = onReport) { Icon(Icons.Default.Flag, contentDescription = "举报") }
                    }
                }
            }
            item {
                AppArtwork(
                    work.title, work.categoryName, work.categoryCode, work.coverUrl.ifBlank { work.iconUrl },
                    Modifier.fillMaxWidth().aspectRatio(16f / 9f).padding(horizontal = 16.dp),
                )
            }
            item {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(work.title, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Row(
                        Modifier.clickable(onClick = onOpenAuthor),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        homeStoreDetailAuthorAvatar(detail?.authorAvatar ?: work.authorAvatarUrl, detail?.authorNickname ?: work.authorName)
                        Text(detail?.authorNickname?.ifBlank { null } ?: work.authorName, color = MaterialTheme.colorScheme.secondary)
                    }
                    val metrics = rememberDisplayedWorkMetrics(work)
                    homeStoreWorkMetricStrip(
                        metrics.views, work.runCount, work.downloads, metrics.favorites,
                        onToggleFavorite, listState.isScrollInProgress, favoriteSelected, !reactionBusy || isLoggedIn,
                    )
                    WorkDetailPkPreview(work.id, workVote) { choice ->
                        if (choice == "GOLD") onToggleLike() else vm.voteWork(work.id, choice)
                    }
                    WorkHonors(work.id)
                    Button(onClick = onOpenRun, modifier = Modifier.fillMaxWidth().height(48.dp), shape = AppCorners.control) {
                        Text("开始体验", fontWeight = FontWeight.Bold)
                    }
                    OutlinedButton(
                        onClick = {
                            // Busy is checked as well as enabled: a second tap can come before the
                            // button is disabled.
                            // Signed out, the request's own check answers with its message.
                            if (!apkDownloadBusy.value && apkDownloadAvailable) {
                                apkDownloadBusy.value = true
                                apkDownloadScope.launch { vm.downloadApk(work) { apkDownloadBusy.value = it } }
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(48.dp),
                        enabled = apkDownloadAvailable && !apkDownloadBusy.value,
                        shape = AppCorners.control,
                    ) {
                        if (apkDownloadBusy.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                            Spacer(Modifier.width(8.dp))
                        }
                        Text(if (apkDownloadAvailable) "下载 Android 安装包" else "本地下载，作品尚未开放", fontWeight = FontWeight.Bold)
                    }
                }
            }
            item { WorkDetailBanner(work.id, true) }
            item {
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    when {
                        detail != null -> Text(detail.detailMd.ifBlank { work.summary })
                        detailLoading -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                        error -> Text("详情加载失败", color = MaterialTheme.colorScheme.error)
                        else -> Text(work.summary)
                    }
                }
            }
        }
    }
}
