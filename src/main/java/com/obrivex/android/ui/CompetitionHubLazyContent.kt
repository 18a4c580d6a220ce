/*
 * Builds the scrollable competition hub as one LazyColumn whose rows depend on the page shown: an
 * activity list, an activity detail, an award page or a paged entry list. Invoking an instance as
 * a composable with a CompetitionPageContent picks the padding, then entryContent adds rows in a
 * fixed order: headers and ticket rows first, then loading, unavailable and error notices, then
 * the page body. The ballot, clock, retry and revision states are MutableState objects created
 * outside this class and handed to child rows, so those rows read and write the same values. While
 * loading, or when the page is unavailable, no body rows are built.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

import kotlinx.coroutines.CoroutineScope

/**
 * Holds everything the hub rows need for one composition; the mutable states are passed through
 * unchanged, so a child row that writes ballotState or retryState changes the value seen by every
 * other row given the same object.
 */
internal class CompetitionHubLazyContent(
    private val entryDesign: Boolean,
    private val navigation: CompetitionNavigation,
    private val editions: AwardEditions?,
    private val entries: CompetitionEntries?,
    private val baseDensity: Density,
    private val awards: AwardResults?,
    private val ballotId: String?,
    private val unavailable: Boolean,
    private val ballotErrorState: MutableState<String?>,
    private val loading: Boolean,
    private val ballotState: MutableState<CompetitionBallot?>,
    private val viewerId: String?,
    private val ballotBusyState: MutableState<Boolean>,
    private val ballotReadingState: MutableState<Boolean>,
    private val error: String,
    private val activities: List<PublicActivity>,
    private val onWork: (AppListing) -> Unit,
    private val ranked: List<AppListing>,
    private val vm: AppViewModel,
    private val onLogin: () -> Unit,
    private val ballotScope: CoroutineScope,
    private val nowState: MutableLongState,
    private val retryState: MutableIntState,
    private val ballotRevisionState: MutableIntState,
) {
/**
 * Fills the hub's LazyColumn with the rows of the page shown in [content].
 */
@OptIn(ExperimentalFoundationApi::class)
private fun LazyListScope.entryContent(
    content: CompetitionPageContent,
    scrollState: LazyListState,
) {
    // The unfiltered results are kept because the awards page shows them as they are, while the
    // entries page uses only the filtered copy below.
    val baseAwardResults = awards
    // Results only count for the entries page when they belong to the shown activity
    val awardResults = baseAwardResults?.takeIf { item ->
        item.edition.activityId == content.activity?.id
    }
    // The countdown header appears only on the competition list, not on the list of other
    // activities.
    if (content.page == "list" && content.category == "competition") {
        item {
            CompetitionListHeader(content = content, nowState = nowState, navigation = navigation)
        }
    }
    if (content.page == "awards") {
        editions?.let { data ->
            item {
                with(LazyItemContent(data, content, navigation)) { Content() }
            }
        }
    }
    if (content.page == "entries") {
        item {
            CompetitionHubItemContent(
                entries,
                content,
                nowState,
                navigation,
                baseDensity
            )
        }
    }
    // Ticket rows are added before any loading check, so with the entry design they stay visible
    // while the page is still loading.
    if (entryDesign && ballotId != null && !unavailable) {
        item(key = "entry-tickets") {
            CompetitionEntryTickets(
                ballotId = ballotId,
                loading = loading,
                viewerId = viewerId,
                ballotError = ballotErrorState,
                ballot = ballotState,
                nowState = nowState,
                ballotBusy = ballotBusyState,
                reading = ballotReadingState,
                retryState = retryState,
                ballotRevision = ballotRevisionState
            )
        }
    }
    // The plain heading is dropped when matching award results exist, because the results banner
    // then heads the page.
    if (entryDesign && !unavailable && awardResults == null) {
        item(key = "entry-heading") {
            CompetitionEntryHeading()
        }
    }
    if (loading) {
        item {
            CompetitionUnavailableNotice()
        }
    } else if (unavailable) {
        // CompetitionUnavailableNotice above is the loading spinner; an unavailable page says so.
        item {
            CompetitionSimpleResult("内容尚未发布、已撤回或暂不可用，请刷新后确认", "")
        }
    }
    // The error banner is added even while loading or unavailable, and gets retryState so the user
    // can ask for another attempt.
    if (error.isNotBlank()) {
        item {
            CompetitionErrorBanner(error, retryState)
        }
    }
    // From here on only the page body is built; a loading or unavailable page ends with the
    // notices above.
    if (loading || unavailable) {
        return
    }
    if (error.isNotBlank()) {
        // After an error the body is still drawn if the data that page needs is already present;
        // list and detail both rely on navigation.activities, and an unknown page name always
        // stops here.
        val hasRequiredPageData = when (content.page) {
            "list" -> navigation.activities != null
            "detail" -> navigation.activities != null
            "entries" -> entries != null
            "awards" -> editions != null
            else -> false
        }
        if (!hasRequiredPageData) return
    }
    when (content.page) {
        "entries" -> {
            // Without an error a missing entries response still ends the page here, leaving only
            // the rows above.
            if (entries == null) return
            val resultResponse = awardResults
            if (resultResponse != null) {
                item {
                    CompetitionResultsBanner(resultResponse)
                }
                awardRows(resultResponse, onWork)
                item {
                    CompetitionResultsDivider()
                }
            }
            // The query is trimmed, so a query of only spaces shows every ranked entry; otherwise
            // an entry matches when its title or author name contains the query in any case, so
            // "cat" matches the title "Black Cat".
            val normalizedEntryQuery = navigation.entryQuery.trim()
            val filteredEntries = if (normalizedEntryQuery.isEmpty()) {
                ranked
            } else {
                ranked.filter { item ->
                    item.title
                        .contains(normalizedEntryQuery, ignoreCase = true) ||
                        item.authorName
                            .contains(normalizedEntryQuery, ignoreCase = true)
                }
            }
            // Pages hold 24 entries, and the requested page is clamped to the last one; with 50
            // matches the last index is 49 / 24 = 2, so a request for page 5 shows page 2, which
            // holds entries 48 and 49. With no matches the last index is 0.
            val pageIndex = content.entriesPage.coerceIn(
                0,
                ((filteredEntries.size - 1).coerceAtLeast(0)) / 24
            )
            val pageEntries = filteredEntries
                .drop(pageIndex * 24)
                .take(24)
            // Without the entry design the ballot controls sit in this toolbar instead of the
            // ticket rows added above.
            if (!entryDesign && ballotId != null) {
                item {
                    CompetitionEntryToolbar(
                        viewerId = viewerId,
                        ballotError = ballotErrorState,
                        ballot = ballotState,
                        nowState = nowState,
                        ballotBusy = ballotBusyState,
                        reading = ballotReadingState,
                        ballotRevision = ballotRevisionState
                    )
                }
            }
            if (!entryDesign && awardResults == null) {
                item {
                    CompetitionEntriesDivider()
                }
            }
            // The search field is a sticky header so it stays pinned at the top while entry rows
            // scroll under it; stickyHeader is why the function opts into
            // ExperimentalFoundationApi.
            stickyHeader(key = "entry-search") {
                CompetitionEntrySearch(navigation)
            }
            // An empty page gets a notice that is given the query, while the pager below is still
            // added.
            if (pageEntries.isEmpty()) {
                item {
                    CompetitionEmptyEntries(normalizedEntryQuery)
                }
            }
            // Rows are keyed by entry id, so ids must be unique within the page; Compose rejects
            // duplicate keys in one list.
            items(
                items = pageEntries,
                key = { item -> item.id }
            ) { item ->
                CompetitionEntryRow(
                    item = item,
                    vm = vm,
                    viewerId = viewerId,
                    onLogin = onLogin,
                    onWork = onWork,
                    ballotId = ballotId,
                    ballot = ballotState,
                    nowState = nowState,
                    ballotBusy = ballotBusyState,
                    reading = ballotReadingState,
                    ballotError = ballotErrorState,
                    ballotScope = ballotScope
                )
            }
            // The pager gets the clamped index and the same last-page value, so its bounds always
            // match the slice shown above.
            item {
                CompetitionPager(
                    pageIndex = pageIndex,
                    lastPage = ((filteredEntries.size - 1).coerceAtLeast(0)) / 24,
                    navigation = navigation,
                    ballotScope = ballotScope,
                    scrollState = scrollState
                )
            }
        }
        "awards" -> {
            // The awards page uses the unfiltered results and shows nothing more when there are
            // none.
            val awardResponse = baseAwardResults ?: return
            if (awardResponse.introduction.isNotBlank()) {
                item {
                    CompetitionIntroduction(awardResponse)
                }
            }
            // An empty award list gets a notice, and awardRows is still called with the empty
            // response.
            if (awardResponse.entries.isEmpty()) {
                item {
                    CompetitionNoAwardEntries()
                }
            }
            awardRows(awardResponse, onWork)
        }
        "detail" -> {
            // Competitions get their own header, the creator-incentive activity, recognised by its
            // target URL, gets an archive section, and any other activity gets banner, info and
            // footer rows; a divider follows in every case.
            val activity = content.activity ?: return
            if (activity.isCompetition) {
                item {
                    CompetitionDetailHeader(activity, navigation, nowState)
                }
            } else if (activity.targetUrl == "/activities/creator-incentive") {
                creatorIncentiveArchive()
            } else {
                item {
                    CompetitionDetailBanner(activity)
                }
                item {
                    CompetitionDetailInfo(activity, nowState)
                }
                item {
                    CompetitionDetailFooter(activity)
                }
            }
            item {
                CompetitionDetailDivider()
            }
        }
        "list" -> {
            // The list category decides the kind of activity: "competition" keeps only
            // competitions and any other category keeps only non-competitions.
            val allItems = activities.filter { item ->
                item.isCompetition == (content.category == "competition")
            }
            if (allItems.isEmpty()) {
                item {
                    CompetitionEmptyList(content)
                }
            }
            if (content.category == "competition") {
                // The clock is read once so every activity is judged against the same instant when
                // split into running and ended groups.
                val itemTime = nowState.longValue
                val (activeItems, endedItems) = allItems.partition { item ->
                    item.phase(itemTime) != "征集已结束"
                }
                items(
                    items = activeItems,
                    key = { item -> item.id }
                ) { item ->
                    CompetitionActivityRow(item, navigation, nowState)
                }
                if (endedItems.isNotEmpty()) {
                    item {
                        CompetitionEndedDivider()
                    }
                }
                // Ended competitions are built by index, with the item lambda called directly with
                // the item scope and the index, but keyed by id like the running rows.
                items(
                    count = endedItems.size,
                    key = { index -> endedItems[index].id }
                ) { index ->
                    CompetitionHubItemContentLambda(endedItems, navigation)(this, index)
                }
            } else {
                // Other activities are split by activityPhase and its own ended label, not by the
                // competition phase used above.
                val itemTime = nowState.longValue
                val (activeItems, endedItems) = allItems.partition { item ->
                    item.activityPhase(itemTime) != "已结束"
                }
                items(
                    items = activeItems,
                    key = { item -> item.id }
                ) { item ->
                    CompetitionActivityRow(item, navigation, nowState)
                }
                if (endedItems.isNotEmpty()) {
                    item {
                        CompetitionEndedDivider()
                    }
                }
                items(
                    items = endedItems,
                    key = { item -> item.id }
                ) { item ->
                    CompetitionActivityRow(item, navigation, nowState)
                }
            }
        }
    }
}

/**
 * Makes the instance callable as a composable; the scroll state comes from the page content, so
 * each page keeps its own scroll position.
 */
@Composable
operator fun invoke(shown: CompetitionPageContent) {
    val scrollState = shown.scrollState
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        state = scrollState,
        contentPadding = if (shown.page == "list") {
            PaddingValues(horizontal = 12.dp, vertical = 12.dp)
        } else if (entryDesign) {
            PaddingValues(start = 13.dp, top = 15.dp, end = 9.dp, bottom = 16.dp)
        } else {
            PaddingValues(18.dp)
        },
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        entryContent(shown, scrollState)
    }
}

}
