/*
 * Shows a dialog listing the people who liked one group and pages through them with a
 * caller-supplied load function. The composable keeps the list, total, cursor, more-flag, busy
 * flag and error in remembered states and passes all of them to fetchPeople, which fills them in.
 * The retry and load-more items receive the same states and scope. A first-page load starts when
 * the dialog appears and again whenever group.id changes. onChanged is called when the server's
 * count differs from the group's count, or when a load fails.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import coil3.compose.AsyncImage
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.ReceivedLike
import com.obrivex.android.platform.ReceivedLikePeoplePage
import com.obrivex.android.platform.ReceivedLikePerson
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * load is called with the group id and a cursor, where a null cursor asks for the first page;
 * onAuthor receives an actorId.
 */
@Composable
internal fun ReceivedLikePeopleDialog(
    group: ReceivedLike,
    load: suspend (String, String?) -> ReceivedLikePeoplePage,
    onClose: () -> Unit,
    onAuthor: (String) -> Unit,
    onChanged: () -> Unit,
) {
    val itemsState = remember { mutableStateOf(emptyList<ReceivedLikePerson>()) }
    val items by itemsState
    // Starts from group.likeCount so the header shows a count before the first page arrives;
    // fetchPeople also compares against this value to detect shifted pages.
    val totalState = remember { mutableStateOf(group.likeCount) }
    val total by totalState
    // Null means no page has been read yet, or that the next fetch starts from the beginning.
    val cursorState = remember { mutableStateOf<String?>(null) }
    val hasMoreState = remember { mutableStateOf(false) }
    val hasMore by hasMoreState
    // Starts true so the spinner shows on the first frame, before the LaunchedEffect has begun
    // loading.
    val loadingState = remember { mutableStateOf(true) }
    val loading by loadingState
    val errorState = remember { mutableStateOf<String?>(null) }
    val error by errorState
    val scope = rememberCoroutineScope()

    suspend fun refresh(reset: Boolean) =
        fetchPeople(load, group, onChanged, loadingState, errorState, cursorState, totalState, itemsState, hasMoreState, reset)

    // Keyed on group.id, so a different group cancels the running load and starts a reset load.
    LaunchedEffect(group.id) { refresh(reset = true) }
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(
                onClick = onClose,
                shape = AppCorners.control,
            ) { Text("关闭") }
        },
        title = { Text("点赞的人") },
        text = {
            Column {
                Text(
                    group.title,
                    color = AppPalette.textSecondary,
                    fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                Text(
                    "这组获赞 · ${formatInteractionCount(total)} 人",
                    color = Color(0xFF8B9098),
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp, bottom = 12.dp),
                )
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 380.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // actorId serves as the lazy key; fetchPeople removes duplicate actorIds,
                    // which keeps these keys unique.
                    items(items, key = { it.actorId }) { item ->
                        ReceivedLikePersonRowContent(item, onAuthor)
                    }
                    if (loading) {
                        item { LoadingRow() }
                    }
                    // The retry item appears below any rows already loaded, because a failed load
                    // leaves the list in place.
                    error?.let {
                        item {
                            Column {
                                RetryItem(scope, load, group, onChanged, loadingState, errorState, cursorState, totalState, itemsState, hasMoreState) { Text("重试") }
                            }
                        }
                    }
                    // Load-more is offered only while idle, error-free and with more pages
                    // reported by the last response.
                    if (!loading && error == null && hasMore) {
                        item {
                            LoadMoreItem(scope, load, group, onChanged, loadingState, errorState, cursorState, totalState, itemsState, hasMoreState) { Text("加载更多") }
                        }
                    }
                    // The empty message needs all four conditions, so it never flashes while the
                    // first page is still loading.
                    if (!loading && error == null && !hasMore && items.isEmpty()) {
                        item { EmptyText("暂时没有点赞者。") }
                    }
                }
            }
        },
    )
}

/** One liker: avatar, name and time; a tap opens that person's profile. */
@Composable
private fun ReceivedLikePersonRowContent(person: ReceivedLikePerson, onAuthor: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onAuthor(person.actorId) }.padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Box(Modifier.size(36.dp).clip(CircleShape)) {
            // A blank URL, including an empty one, falls back to the default avatar instead of
            // requesting an image.
            if (person.actorAvatarUrl.isBlank()) {
                DefaultUserAvatar(Modifier.fillMaxSize())
            } else {
                AsyncImage(person.actorAvatarUrl, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(person.actorName, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(receivedLikeTime(person.createdAt), color = Color(0xFF8B9098), fontSize = 12.sp)
        }
    }
}

@Composable
private fun LoadingRow() {
    Box(Modifier.fillMaxWidth().padding(12.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
    }
}

@Composable
private fun EmptyText(text: String) {
    Text(text, modifier = Modifier.padding(vertical = 12.dp), color = Color(0xFF8B9098), fontSize = 13.sp)
}

/** Reads a page of [group]'s likers into the dialog's states: the first page when [reset], else the next. */
internal suspend fun fetchPeople(
    load: suspend (String, String?) -> ReceivedLikePeoplePage,
    group: ReceivedLike,
    onChanged: () -> Unit,
    busyState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    cursorState: MutableState<String?>,
    totalState: MutableState<Long>,
    peopleState: MutableState<List<ReceivedLikePerson>>,
    moreState: MutableState<Boolean>,
    reset: Boolean,
) {
    var loading by busyState
    var error by errorState
    var cursor by cursorState
    var total by totalState
    var items by peopleState
    var hasMore by moreState
    run {
        loading = true
        error = null
        try {
            // A reset ignores the stored cursor and reads the first page.
            val nextCursor = if (reset) null else cursor
            val page = load(group.id, nextCursor)
            // A changed total means the pages shifted, so the list is reloaded from the start.
            val changes = reset || page.total != total
            // If the total changed between pages, the first page is fetched again. For example, if
            // total is 10 and the next page reports 11, a second load with a null cursor replaces
            // the list. On reset, the first response is used directly.
            val refreshed = if (!reset && changes) load(group.id, null) else page
            // This compares against the group's original count, not the previous total, so every
            // page read while the two differ calls onChanged again.
            if (refreshed.total != group.likeCount) onChanged()
            total = refreshed.total
            // When the total changed, the list is replaced; otherwise the new page is appended.
            // distinctBy keeps the first occurrence, so a person repeated across pages stays in
            // their earlier position.
            items = (if (changes) refreshed.items else items + refreshed.items)
                .distinctBy { it.actorId }
            cursor = refreshed.nextCursor
            hasMore = refreshed.hasMore
        } catch (exception: CancellationException) {
            throw exception
        } catch (exception: Exception) {
            // Any other failure leaves items, cursor, total and hasMore as they were, shows the
            // retry item and notifies the caller.
            error = "点赞者暂时无法加载，记录可能已更新。"
            onChanged()
        } finally {
            loading = false
        }
    }
}

/**
 * Returns the current error message, or null when the last load had none.
 */
internal fun readError(state: MutableState<String?>): String? = state.value

/**
 * Returns the list currently held in the given state.
 */
internal fun readPeople(state: MutableState<List<ReceivedLikePerson>>): List<ReceivedLikePerson> = state.value
