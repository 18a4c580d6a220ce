package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.defaultRankingDays
import com.obrivex.android.runtime.provideAppRuntime
import kotlin.coroutines.cancellation.CancellationException

/**
 * The ranking tab: shelf tabs, the statistics window, three featured cards and the ranked rows
 * from the gateway's ranking snapshot; a failure or an empty shelf shows a state with a refresh.
 */
@Composable
internal fun RankingScreen(
    modifier: Modifier,
    bottomInset: Dp,
    onSearch: () -> Unit,
    onOpenStore: (AppListing?) -> Unit,
    onBack: () -> Unit,
) {
    var shelf by rememberSaveable { mutableStateOf(RankingShelf.Hot) }
    val windows = remember { mutableStateOf(mapOf<RankingShelf, Int>()) }
    val days = windows.value[shelf] ?: defaultRankingDays(shelf.metric)
    val refresh = remember { mutableStateOf(0) }
    val works = remember { mutableStateOf<List<AppListing>>(emptyList()) }
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }
    val showRules = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    LaunchedEffect(shelf, days, refresh.value) {
        loading.value = true
        error.value = null
        try {
            works.value = provideAppRuntime().api.rankingSnapshot(shelf.metric, days, 50).items
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            works.value = emptyList()
            error.value = e.message ?: "排行榜加载失败"
        }
        loading.value = false
    }
    Column(modifier.background(AppPalette.canvas)) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回") }
            Text("排行榜", fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            IconButton(onClick = { showRules.value = true }) { Icon(Icons.Default.Info, contentDescription = "榜单规则") }
            IconButton(onClick = onSearch) { Icon(Icons.Default.Search, contentDescription = "搜索") }
        }
        RankingShelfTabs(current = shelf, onSelect = { shelf = it })
        RankingWindowSegment(
            window = days,
            realWorks = true,
            onSelect = { windows.value = windows.value + (shelf to it) },
            singleOption = shelf == RankingShelf.New || shelf == RankingShelf.Downloads,
        )
        LazyColumn(Modifier.weight(1f), state = listState) {
            when {
                loading.value && works.value.isEmpty() -> item {
                    CircularProgressIndicator(Modifier.padding(32.dp).size(32.dp))
                }
                error.value != null -> item { RankingErrorEmptyContent(error.value, refresh)(this) }
                works.value.isEmpty() -> item { RankingShelfEmptyContent(shelf, refresh)(this) }
                else -> {
                    item { RankingWorkListContent(works.value, shelf, true, onOpenStore, showRules)(this) }
                    val rest = works.value.drop(3)
                    items(rest.size, key = { rest[it].id }) { index -> RankingWorkItemContent(rest, shelf, onOpenStore)(this, index) }
                }
            }
            item { Spacer(Modifier.height(bottomInset)) }
        }
    }
    if (showRules.value) {
        AlertDialog(
            onDismissRequest = { showRules.value = false },
            confirmButton = { TextButton(onClick = { showRules.value = false }) { Text("知道了") } },
            title = { Text(shelf.label) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    (rankingKeyRules(shelf) + rankingDetailedRules(shelf)).forEach { (head, body) ->
                        Text(head, fontWeight = FontWeight.SemiBold)
                        Text(body, fontSize = 13.sp, color = AppPalette.textSecondary)
                    }
                }
            },
        )
    }
}
