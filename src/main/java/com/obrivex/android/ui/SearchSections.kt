package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.SearchCreator

// The landing sections and rows of the search page (SearchPageContent), built from SearchRows.

/** Retries a failed first load, otherwise asks for the next page (one call serves both). */
internal fun <T> SearchContentController<T>.retry() {
    if (state.value.items.isEmpty()) refresh() else more()
}

@Composable
internal fun HistorySection(items: List<String>, onClear: () -> Unit, onDelete: (String) -> Unit, onSelect: (String) -> Unit) {
    Column {
        SearchSectionHeader("搜索历史", Icons.Default.History, "清空", onClear)
        items.forEach { item ->
            Row(Modifier.fillMaxWidth().clickable { onSelect(item) }.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(item, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                IconButton(onClick = { onDelete(item) }) { Icon(Icons.Default.Close, contentDescription = "删除") }
            }
        }
    }
}

@Composable
internal fun HotSection(state: SearchContentState<AppListing>, onOpenWork: (AppListing) -> Unit, onMore: () -> Unit, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SearchSectionHeader("热门作品", Icons.Default.LocalFireDepartment, "更多", onMore)
        SearchWorkRows(state.items.take(5), onOpenWork)
        SearchLoadState(state, onRetry)
    }
}

@Composable
internal fun LazyItemScope.PicksSection(state: SearchContentState<AppListing>, onOpenWork: (AppListing) -> Unit, onMore: () -> Unit, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SearchSectionHeader("编辑精选", Icons.Default.Star, "更多", onMore)
        // The first four picks, two to a row.
        val rows = state.items.take(4).chunked(2)
        with(SearchFeaturedItemContent(rows, onOpenWork)) { rows.indices.forEach { invoke(it) } }
        SearchLoadState(state, onRetry)
    }
}

@Composable
internal fun CreatorsSection(state: SearchContentState<SearchCreator>, onOpen: (String) -> Unit, onMore: () -> Unit, onRetry: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        SearchSectionHeader("创作者", Icons.Default.Person, "更多", onMore)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            state.items.take(4).forEach { SearchCreatorTile(it, Modifier.weight(1f)) { onOpen(it.id) } }
        }
        SearchLoadState(state, onRetry)
    }
}

@Composable
internal fun ResultCreatorRow(creator: SearchCreator, onOpenCreator: (String) -> Unit) =
    SearchCreatorRow(creator) { onOpenCreator(creator.id) }

@Composable
internal fun WorkCard(item: AppListing, onOpenWork: (AppListing) -> Unit, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(12.dp)).clickable { onOpenWork(item) }) {
        AsyncImage(item.coverUrl.ifBlank { item.iconUrl }, item.title, Modifier.fillMaxWidth().aspectRatio(16f / 9f), contentScale = ContentScale.Crop)
        Text(item.title, fontWeight = FontWeight.SemiBold, maxLines = 1, modifier = Modifier.padding(6.dp))
    }
}

@Composable
internal fun ListWorkRow(item: AppListing, onOpenWork: (AppListing) -> Unit) = SearchWorkRow(item, onOpenWork)
