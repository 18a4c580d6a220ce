/*
 * Drives the work community directory and the work header's buttons. The follow and detail actions
 * launch a request in the caller's scope, set a busy flag through callbacks and report failures as
 * a message, while the sort labels, search bar and picker wrap the directory's composables.
 * loadWorkCommunityDirectory is the paging core: each call cancels the previous request, bumps a
 * shared generation counter and captures the session, so only the newest load started in the
 * current session writes items, page, more flag and loaded key into the directory state. All three
 * launched requests rethrow cancellation, so a cancelled request shows no error.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.CommunitySort
import com.obrivex.android.platform.WorkCommunity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.launch

/** The header's follow button: asks for login when signed out, else toggles the follow and shows the result. */
internal fun followWork(
    loggedIn: Boolean,
    onLogin: () -> Unit,
    scope: CoroutineScope,
    vm: AppViewModel,
    current: WorkCommunity,
    setFeed: (WorkCommunity) -> Unit,
    setMessage: (String) -> Unit,
    setProcessing: (Boolean) -> Unit,
) {
    // When signed out, nothing is sent and no processing flag is set; the caller's login action
    // runs instead.
    if (!loggedIn) return onLogin()
    setProcessing(true)
    scope.launch {
        try {
            // Asks for the opposite of the current follow state and takes the follow flag and
            // follower count from the response, so the count is not adjusted locally.
            val (following, count) = vm.communityRequest(true) { api -> api.followWorkCommunity(current.id, !current.following) }
            setFeed(current.copy(following = following, followerCount = count))
            // A success clears any earlier error message.
            setMessage("")
        } catch (e: CancellationException) {
            // Cancellation, for example when the scope ends, is rethrown so it is not shown as a
            // failure.
            throw e
        } catch (e: Exception) {
            setMessage(e.message ?: "关注失败")
        } finally {
            // Runs after success, failure and cancellation alike, so the button does not stay
            // busy.
            setProcessing(false)
        }
    }
}

/** The header's detail button: loads the work's listing and opens it. */
internal fun openWorkDetail(
    scope: CoroutineScope,
    setOpening: (Boolean) -> Unit,
    onOpenWork: (AppListing) -> Unit,
    vm: AppViewModel,
    work: WorkCommunity,
    setMessage: (String) -> Unit,
) {
    setOpening(true)
    scope.launch {
        try {
            // onOpenWork runs only if the fetch by the work's id returns; on failure the screen
            // stays where it is and the message is shown.
            onOpenWork(vm.communityRequest { api -> api.fetchListingBySlug(work.id) })
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            setMessage(e.message ?: "作品详情加载失败")
        } finally {
            setOpening(false)
        }
    }
}

/**
 * One label per sort, shared by the closed picker (with ▾) and its items.
 */
private fun sortLabel(sort: CommunitySort) = when (sort) {
    CommunitySort.LATEST -> "最新"
    CommunitySort.HOT -> "最热"
    CommunitySort.FOLLOWING -> "关注"
}

@Composable
internal fun sortLabelText(sort: CommunitySort) = Text("${sortLabel(sort)} ▾")

@Composable
internal fun sortItemText(option: CommunitySort) = Text(sortLabel(option))

@Composable
internal fun sortItemMark(option: CommunitySort, sort: CommunitySort) {
    // The check mark appears only on the item equal to the active sort.
    if (option == sort) Icon(Icons.Filled.Check, null, tint = conceptOrange)
}

/** The picker dialog's content: the work community directory; choosing closes with the work. */
@Composable
internal fun WorkCommunityPickerContent(
    vm: AppViewModel,
    state: WorkCommunityDirectoryState,
    allowExchange: Boolean,
    onChoose: (WorkCommunity) -> Unit,
    onClose: () -> Unit,
) {
    // A null choice from the directory closes the picker; a non-null one goes to onChoose, and
    // onClose is then not called.
    WorkCommunityDirectory(vm, state, allowExchange = allowExchange, onChoose = { it?.let(onChoose) ?: onClose() }, onBack = onClose)
}

/** A raised card behind a directory's status and empty texts. */
internal fun Modifier.obrivexElevatedCard(): Modifier =
    shadow(2.dp, AppCorners.card).clip(AppCorners.card).background(AppPalette.surface)

/** A spinner that shows only while [visible]. */
@Composable
internal fun ObrivexSpinner(visible: Boolean, modifier: Modifier) {
    if (visible) CircularProgressIndicator(modifier)
}

/**
 * The directory's search row: the query field, which searches on the keyboard's search key, over
 * the switch between the search list and the followed list.
 */
@Composable
internal fun AdaptiveSearchBar(
    value: String,
    following: Boolean,
    onValueChange: (String) -> Unit,
    onFollowingChange: (Boolean) -> Unit,
    onSearch: () -> Unit,
    searchLabel: String,
    followLabel: String,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            placeholder = { Text(searchLabel) },
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onSearch() }),
        )
        // Two equal-width segments: search is selected when following is false, followed when
        // true. Tapping only reports the new value; the caller holds it.
        Row(Modifier.fillMaxWidth().clip(CircleShape).background(Color(0xFFF3F3F5)).padding(3.dp)) {
            CommunityDestinationSegment(searchLabel, null, !following, Modifier.weight(1f), { onFollowingChange(false) })
            CommunityDestinationSegment(followLabel, null, following, Modifier.weight(1f), { onFollowingChange(true) })
        }
    }
}

/**
 * Loads one page of the work community directory into [state] (the next page when [append]).
 * A newer load supersedes an older one through [generation]; the account [session] a load started
 * in must still be current when it lands.
 */
internal fun loadWorkCommunityDirectory(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    request: MutableState<Job?>,
    generation: MutableState<Int>,
    error: MutableState<String>,
    queryState: WorkCommunityDirectoryState,
    followingState: WorkCommunityDirectoryState,
    pageState: WorkCommunityDirectoryState,
    session: State<Long>,
    vm: AppViewModel,
    valuesState: WorkCommunityDirectoryState,
    fallbackToSearchWhenUnfollowed: Boolean,
    moreState: WorkCommunityDirectoryState,
    keyState: WorkCommunityDirectoryState,
    append: Boolean,
) {
    // An append is dropped while a load is in flight or when the last page reported no more. A
    // fresh load always proceeds and supersedes whatever is running.
    if (append && (loading.value || !moreState.more)) return
    request.value?.cancel()
    // Cancelling alone cannot stop a result that has already arrived, so the generation number
    // taken here is checked again before anything is written.
    val current = ++generation.value
    val startedIn = session.value
    val query = queryState.query
    val following = followingState.following
    // Fresh loads restart at page 0; after pages 0 and 1 are loaded, an append asks for page 2.
    val page = if (append) pageState.page + 1 else 0
    loading.value = true
    error.value = ""
    request.value = scope.launch {
        try {
            val result = vm.communityRequest(following) { api -> communityWorksPage(api, page, queryState, followingState) }
            // The result is dropped if a newer load started or the session changed meanwhile, even
            // though the request succeeded.
            if (current != generation.value || startedIn != session.value) return@launch
            // Appending merges by id, keeping the first occurrence, so a work that shifted between
            // pages is not listed twice; a fresh load replaces the list.
            valuesState.values = if (append) (valuesState.values + result.items).distinctBy { it.id } else result.items
            pageState.page = page
            moreState.more = result.hasMore
            // Records what the list was loaded for: the query, the following mode and the session.
            keyState.loadedKey = listOf(query, following, startedIn)
            // The cards' covers (WorkCommunityItemContent reads them from the state) load once per
            // id, four at a time, after the page shows.
            launch {
                // A child of the load job, so cancelling the load also stops its cover fetches.
                // Ids already in covers are skipped, and each batch of up to four is awaited
                // before the next starts: ten new works load as 4, 4, then 2.
                result.items.filter { it.id !in valuesState.covers }.chunked(4).forEach { batch ->
                    valuesState.covers += batch.map { work -> async { WorkCommunityCoverLoader(vm, work)() } }.awaitAll()
                }
            }
            // An empty first page of the followed list with no query switches the mode to search
            // when the caller allows it; this only flips the flag and starts no load.
            if (fallbackToSearchWhenUnfollowed && following && query.isBlank() && page == 0 && result.items.isEmpty()) {
                followingState.following = false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Errors from a superseded load are not shown.
            if (current == generation.value) error.value = e.message ?: "加载失败，请重试"
        } finally {
            // Only the newest load clears the loading flag, so an older job finishing does not
            // hide its replacement's spinner.
            if (current == generation.value) loading.value = false
        }
    }
}
