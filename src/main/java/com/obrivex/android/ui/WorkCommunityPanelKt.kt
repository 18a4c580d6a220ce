package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.WorkCommunity
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay

@Composable
fun WorkCommunityDirectory(
    vm: AppViewModel,
    state: WorkCommunityDirectoryState,
    modifier: Modifier = Modifier,
    bottomInset: Dp = 0.dp,
    allowExchange: Boolean = false,
    fallbackToSearchWhenUnfollowed: Boolean = false,
    embedded: Boolean = false,
    onChoose: (WorkCommunity?) -> Unit,
    onBack: () -> Unit
) {
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val loggedIn = vm.loggedIn.collectAsState()
    val focusManager = LocalFocusManager.current
    val session = vm.communityAccountVersion.collectAsState()
    val scope = rememberCoroutineScope()
    val request = remember { mutableStateOf<Job?>(null) }
    val generation = remember { mutableStateOf(0) }

    // Keying on query, filter and account means every change cancels the running effect, including
    // its pending delay. A keystroke within 300 ms therefore drops the previous search before it
    // is sent.
    LaunchedEffect(
        state.query,
        state.following,
        session.value
    ) {
        // The followed filter is only available when signed in.
        if (!loggedIn.value && state.following) {
            // Changing following restarts this effect with the new key, and that rerun does the
            // load. Returning here avoids loading the followed list while signed out.
            state.following = false
            return@LaunchedEffect
        }
        // Nothing to reload when the list already matches the query, filter and account.
        if (
            state.loadedKey ==
            listOf(
                state.query,
                state.following,
                session.value
            )
        ) {
            return@LaunchedEffect
        }
        // The old request is cancelled and the generation bumped before the list is emptied, so
        // the stopped request is already marked as earlier than this one.
        request.value?.cancel()
        generation.value = generation.value + 1
        state.values = emptyList()
        state.more = false
        // Loading is set before the debounce so the spinner shows while waiting. It also keeps the
        // paging effect, which requires !loading, from firing.
        loading.value = true
        // With loadedKey null, the paging effect's key check fails until the loader records a key,
        // so no page can be appended during a reset.
        state.loadedKey = null
        // Returning to the top stops nearEnd from judging the new list by the old scroll position.
        state.listState.scrollToItem(0, 0)
        // Debounce typing in the search field.
        if (state.query.isNotBlank()) {
            // Only non-blank queries wait. Clearing the query or switching the filter loads at
            // once.
            delay(300)
        }
        loadWorkCommunityDirectory(
            scope, loading, request, generation, error, state, state, state,
            session, vm, state, fallbackToSearchWhenUnfollowed, state, state, false
        )
    }
    // derivedStateOf makes readers react only when the result flips, not on every scroll frame.
    // With 20 values the threshold is 17, so the last visible index must reach 17. Below 3 values
    // the threshold is 0, so any visible item counts. The footer sits at index values.size, so a
    // visible footer also counts.
    val nearEnd = remember(state) {
        derivedStateOf {
            val lastVisibleIndex = state.listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            state.values.isNotEmpty() && lastVisibleIndex >= (state.values.size - 3).coerceAtLeast(0)
        }
    }
    // Loads the next page once the list is scrolled close to its end.
    LaunchedEffect(
        nearEnd.value,
        loading.value,
        state.more,
        state.page,
        error.value,
        state.query,
        state.following,
        session.value
    ) {
        // A non-blank error blocks paging so a failed page is not retried in a loop; the footer
        // button retries instead. The key check confines appending to the list that matches the
        // current query, filter and account.
        if (
            nearEnd.value &&
            !loading.value &&
            state.more &&
            error.value.isBlank() &&
            state.loadedKey ==
            listOf(
                state.query,
                state.following,
                session.value
            )
        ) {
            loadWorkCommunityDirectory(
                scope, loading, request, generation, error, state, state, state, session,
                vm, state, fallbackToSearchWhenUnfollowed, state, state, true
            )
        }
    }
    Surface(
        modifier = modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .then(if (embedded) Modifier else Modifier.statusBarsPadding().imePadding())
                .padding(bottom = bottomInset)
                .padding(horizontal = 16.dp, vertical = 0.dp)
        ) {
            if (!embedded) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AppBackButton(onBack, label = "返回社区")
                    Text("作品社区", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold, fontSize = 21.sp)
                }
            }
            val clearButton: (@Composable () -> Unit)? =
                if (state.query.isNotEmpty()) {
                    {
                        // Emptying the query reloads the list without the debounce.
                        IconButton(onClick = { state.query = "" }) {
                            Icon(Icons.Rounded.Close, contentDescription = null)
                        }
                    }
                } else {
                    null
                }
            TextField(
                value = state.query,
                onValueChange = { state.query = it.take(100) },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp, bottom = 12.dp),
                textStyle = TextStyle(fontSize = 16.sp, lineHeight = 22.sp),
                placeholder = { Text("搜索作品社区") },
                leadingIcon = { Icon(Icons.Rounded.Search, contentDescription = null) },
                trailingIcon = clearButton,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus() }),
                singleLine = true,
                shape = RoundedCornerShape(18.dp),
                colors = TextFieldDefaults.colors(
                    focusedTextColor = AppPalette.textPrimary,
                    unfocusedTextColor = AppPalette.textPrimary,
                    focusedContainerColor = Color(0xFFF3F3F5),
                    unfocusedContainerColor = Color(0xFFF3F3F5),
                    cursorColor = conceptOrange,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    focusedLeadingIconColor = conceptOrange,
                    unfocusedLeadingIconColor = Color(0xFF85858A),
                    focusedPlaceholderColor = Color(0xFF85858A),
                    unfocusedPlaceholderColor = Color(0xFF85858A)
                )
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(CircleShape)
                    .background(Color(0xFFF3F3F5))
                    .selectableGroup()
                    .padding(4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                CommunityDestinationSegment(
                    "全部作品",
                    null,
                    !state.following,
                    Modifier.weight(1f),
                    { state.following = false }
                )
                CommunityDestinationSegment(
                    "已关注",
                    null,
                    state.following,
                    Modifier.weight(1f),
                    { state.following = true },
                    loggedIn.value
                )
            }
            if (allowExchange) {
                // Choosing null clears the current selection.
                TextButton({ onChoose(null) }, modifier = Modifier.align(Alignment.End), shape = AppCorners.control) {
                    Text("清除选择")
                }
            }
            Spacer(Modifier.height(14.dp))
            LazyVerticalStaggeredGrid(
                columns = StaggeredGridCells.Fixed(2),
                modifier = Modifier.weight(1f),
                state = state.listState,
                contentPadding = PaddingValues(bottom = 16.dp),
                verticalItemSpacing = 12.dp,
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                val visibleItems = state.values
                // Lazy grid keys must be unique, so duplicate ids in values make the grid throw.
                items(visibleItems, key = { it.id }) { community ->
                    Column(
                        modifier = Modifier
                            .animateItem()
                            .clip(AppCorners.card)
                            .clickable(role = Role.Button) { onChoose(community) }
                    ) {
                        WorkCommunityAvatar(community, 72, circular = false, intrinsicLogoHeight = false)
                        Text(
                            community.primaryName(),
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp),
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.labelMedium,
                            fontWeight = FontWeight.SemiBold
                        )
                    }
                }
                // This full-width footer is always present after the items, even when the list is
                // empty.
                item(span = StaggeredGridItemSpan.FullLine) {
                    Column {
                        // The empty message waits until loading ends, so it does not flash during
                        // the debounce.
                        if (state.values.isEmpty() && !loading.value) {
                            Text(
                                if (state.following) "还没有作品社区关注记录。" else "没有找到作品社区。",
                                color = AppPalette.textTertiary,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        if (loading.value) {
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.Center
                            ) {
                                CircularProgressIndicator(modifier = Modifier.width(24.dp))
                            }
                        } else if (error.value.isNotBlank() && state.values.isNotEmpty()) {
                            TextButton(
                                onClick = {
                                    loadWorkCommunityDirectory(
                                        scope, loading, request, generation, error, state, state, state,
                                        session, vm, state, fallbackToSearchWhenUnfollowed, state, state, true
                                    )
                                },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                Text(error.value)
                            }
                        }
                    }
                }
            }
        }
    }
}
