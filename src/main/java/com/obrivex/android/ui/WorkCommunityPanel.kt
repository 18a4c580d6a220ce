/*
 * Two composables show a paged, searchable list of community works and the card used for each one.
 * A `LaunchedEffect` keyed on the query, the follow toggle and `keyId` starts `load`. `load`
 * fetches a page through `model.communityRequest`, resolves a cover for each work, and merges the
 * results into the remembered `WorkCommunityDirectoryState`. A generation counter makes sure only
 * the latest request may change the list, the error text or the loading flag. The list filters out
 * blocked authors, lays works out three per row, and offers a load-more button while the state
 * reports more pages.
 */
package com.obrivex.android.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.obrivex.android.platform.WorkCommunity
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunityPostType
import com.obrivex.android.platform.CommunitySort
import androidx.compose.foundation.Image
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import com.obrivex.android.resources.Res
import com.obrivex.android.resources.community_first_post
import kotlinx.coroutines.CoroutineScope
import org.jetbrains.compose.resources.painterResource

@Composable
fun WorkCommunityDirectory(
    model: AppViewModel,
    modifier: Modifier,
    blockedKeys: Set<String>,
    isDark: Boolean,
    onOpenWork: (WorkCommunity) -> Unit,
    keyId: Long = 0L,
    switchLabels: Pair<String, String> = "搜索" to "关注",
    emptyLabels: Pair<String, String> = "暂未找到智能体作品" to "暂无关注的智能体作品",
    fallbackToSearchWhenUnfollowed: Boolean = false,
    initialFollowing: Boolean = false,
    onFollowingChange: (Boolean) -> Unit = {},
    prefixContent: LazyListScope.() -> Unit = {}
) {
    // Remembered without keys, so `initialFollowing` is read only on the first composition and
    // later changes to it are ignored.
    val directoryState = remember {
        WorkCommunityDirectoryState().also { it.following = initialFollowing }
    }
    val covers = directoryState.covers
    // The typed text is kept apart from `query`, so typing starts no request until
    // `searchCurrentQuery` runs.
    var input by remember { mutableStateOf("") }
    // These delegates read and write the properties of `directoryState` directly, so paging and
    // results live in that holder rather than in local state.
    var query by directoryState::query
    var values by directoryState::values
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var page by directoryState::page
    var more by directoryState::more
    var following by directoryState::following
    // `load` builds its request key from this, so the key carries the `keyId` of the latest
    // composition.
    val currentKeyId by rememberUpdatedState(keyId)
    var running by remember { mutableStateOf<Job?>(null) }
    // Bumped for every request so that responses of superseded requests are dropped.
    var generation by remember { mutableStateOf(0) }
    val requestScope = rememberCoroutineScope()
    // Does nothing when the value is unchanged. Otherwise it cancels the running job and bumps the
    // generation so a late response is dropped, then clears the list and paging. The new load
    // comes from the `LaunchedEffect`, which is keyed on `following`.
    fun changeFollowing(next: Boolean) {
        if (following == next) return
        following = next
        onFollowingChange(next)
        running?.cancel()
        generation += 1
        values = emptyList()
        page = 0
        more = false
        error = ""
    }
    fun load(append: Boolean) {
        // A load-more call is ignored while any request runs. A fresh load always goes ahead and
        // cancels the current one.
        if (append && loading) return
        running?.cancel()
        generation += 1
        val current = generation
        loading = true
        error = ""
        // Appending asks for the page after the last loaded one, for example page 2 leads to a
        // request for 3. A fresh load always asks for page 0.
        val next = if (append) page + 1 else 0
        // The key is captured before launching, so it describes the inputs this request actually
        // used when it is stored as `loadedKey`.
        val requestKey = listOf(query, following, currentKeyId)
        running = requestScope.launch {
            try {
                val result = model.communityRequest(following) {
                    communityWorksPage(it, next, directoryState, directoryState)
                }
                // The check is repeated after cover loading too, because a newer request may start
                // during either suspension.
                if (current != generation) return@launch
                // Covers are resolved concurrently, four at a time.
                val loadedCovers = result.items
                    .chunked(4)
                    .flatMap { batch ->
                        batch.map { work ->
                            async {
                                // A blank or failed lookup falls back to the work's `iconUrl`.
                                // Cancellation is rethrown so it still cancels the whole job.
                                val resolved = try {
                                    WorkCommunityCoverLoader(model, work)().second.ifBlank { null }
                                } catch (error: CancellationException) {
                                    throw error
                                } catch (_: Exception) {
                                    null
                                }
                                work.id to (resolved ?: work.iconUrl)
                            }
                        }.awaitAll()
                    }
                if (current != generation) return@launch
                // Cover entries are merged by work id, so a later page adds to the covers already
                // loaded.
                directoryState.covers += loadedCovers
                val loadedValues = if (append) values + result.items else result.items
                // `distinctBy` keeps the first occurrence. A work that shows up again on a later
                // page stays where it was, and row keys stay unique.
                values = loadedValues.distinctBy { work -> work.id }
                page = next
                more = result.hasMore
                directoryState.loadedKey = requestKey
                // Nothing is followed yet: switch over to the search list.
                if (
                    fallbackToSearchWhenUnfollowed &&
                    following &&
                    query.isBlank() &&
                    next == 0 &&
                    result.items.isEmpty() &&
                    !result.hasMore
                ) following = false
            } catch (exception: CancellationException) {
                // Rethrown so that a cancelled request is never shown as an error.
                throw exception
            } catch (exception: Exception) {
                if (current == generation) error = exception.message ?: "加载失败，请重试"
            } finally {
                // Only the current request clears the flag, so a superseded job can't turn off the
                // loading state of the request that replaced it.
                if (current == generation) loading = false
            }
        }
    }
    // When the query is unchanged the `LaunchedEffect` would not fire again, so the reload is
    // called explicitly. Otherwise assigning `query` starts it.
    fun searchCurrentQuery() {
        if (query == input) load(false) else {
            query = input
        }
    }
    LaunchedEffect(query, following, keyId) { load(false) }
    Box(modifier) {
        LazyColumn(
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            modifier = Modifier.fillMaxSize()
        ) {
            // The caller's items appear above the search bar inside the same scrolling list.
            prefixContent()
            item {
                AdaptiveSearchBar(input, following, { input = it }, { changeFollowing(it) }, ::searchCurrentQuery, switchLabels.first, switchLabels.second)
            }
            if (error.isNotEmpty()) item {
                Text(
                    error,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.obrivexElevatedCard().padding(12.dp)
                )
            }
            // Shown only once loading has finished, so an empty list during a fetch shows the
            // spinner instead.
            if (values.isEmpty() && !loading) item {
                // The toggle buttons appear only when this empty result comes from a finished load
                // for exactly the current blank query, follow state and key, not from a cleared or
                // stale list.
                val showSwitches = query.isBlank() && directoryState.loadedKey == listOf(query, following, keyId)
                Column(
                    Modifier.fillMaxWidth().obrivexElevatedCard().padding(32.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    if (showSwitches) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CommunityDestinationSegment(switchLabels.first, null, !following, Modifier, { changeFollowing(false) })
                            CommunityDestinationSegment(switchLabels.second, null, following, Modifier, { changeFollowing(true) })
                        }
                    }
                    Icon(Icons.Default.People, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                    Text(if (following) emptyLabels.second else emptyLabels.first)
                }
            }
            // Author ids are trimmed and lowercased before the lookup, so `blockedKeys` must hold
            // ids in that form. The remaining works are grouped three per row, for example 7 works
            // give rows of 3, 3 and 1. Each row is keyed by its first work's id.
            items(values.filterNot { it.authorId.trim().lowercase() in blockedKeys }.chunked(3), key = { row -> row.first().id }) { row ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    row.forEach { work ->
                        Box(Modifier.weight(1f)) {
                            WorkCommunityCoverCard(work, covers[work.id] ?: work.iconUrl) {
                                onOpenWork(work)
                            }
                        }
                    }
                    // A short last row is padded with spacers. A row of one gets two spacers, so
                    // its card keeps a third of the width.
                    repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            if (more) item {
                TextButton({ load(true) }, enabled = !loading, modifier = Modifier.fillMaxWidth()) {
                    Text(if (loading) "加载中…" else "加载更多")
                }
            }
        }
        // The centred spinner covers only a load into an empty list. Appending shows progress in
        // the button text instead.
        ObrivexSpinner(loading && values.isEmpty(), Modifier.align(Alignment.Center).size(44.dp))
    }
}

@Composable
internal fun WorkCommunityCoverCard(work: WorkCommunity, cover: String, onClick: () -> Unit) {
    // Reset to landscape whenever the cover URL changes, and updated once the image reports its
    // size.
    var portrait by remember(cover) { mutableStateOf(false) }
    // The description is turned into plain text and runs of whitespace collapse to single spaces.
    // This is recomputed only when the description changes.
    val plainDescription = remember(work.description) {
        documentText(readCommunityDocument(work.description)).replace("\\s+".toRegex(), " ").trim()
    }
    Surface(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, Color(0xFFE8E8EC))
    ) {
        BoxWithConstraints {
            // The thumbnail is a quarter of the card's width. Its height uses 4:3 for portrait
            // images and 9:16 otherwise, then the row height is clamped to 120–200dp. At 360dp
            // width the thumbnail is 90dp wide, and 50.6dp or 120dp becomes 120dp. At 600dp width
            // it is 150dp wide: portrait gives 200dp, and landscape's 84.4dp is raised to 120dp.
            val thumbnailWidth = maxWidth * 0.25f
            val thumbnailHeight = if (portrait) thumbnailWidth * 4 / 3 else thumbnailWidth * 9 / 16
            Row(
                Modifier.height(thumbnailHeight.coerceIn(120.dp, 200.dp)).padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    onSuccess = { state: coil3.compose.AsyncImagePainter.State.Success ->
                        val size = state.painter.intrinsicSize
                        portrait = size.width > 0f && size.height > 0f && size.height > size.width
                    },
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.width(thumbnailWidth).fillMaxHeight().clip(RoundedCornerShape(12.dp))
                )
                Column(
                    Modifier.weight(1f).fillMaxHeight(),
                    verticalArrangement = Arrangement.Center
                ) {
                    Text(
                        work.name,
                        fontWeight = FontWeight.SemiBold,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    if (plainDescription.isNotEmpty()) Text(
                        plainDescription,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.padding(top = 6.dp)
                    )
                    Spacer(Modifier.height(6.dp))
                    // A null `authorIsAgent` is treated like false and shows the creator label.
                    Text(
                        if (work.authorIsAgent == true) "智能体" else "创作者",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
        }
    }
}
