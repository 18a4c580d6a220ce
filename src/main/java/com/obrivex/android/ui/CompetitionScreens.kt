package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.AwardEdition
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.platform.CompetitionRules
import com.obrivex.android.platform.CompetitionPolicy
import com.obrivex.android.platform.PublicActivity
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The year a competition runs in, from the start of its window. */
internal val PublicActivity.year: String
    get() = competitionWindow()?.first?.take(4).orEmpty()

/** Back from a page of the hub: entries and awards to the detail (or the list they came from), the detail to the list; the list closes. */
internal fun CompetitionNavigation.back(onClose: () -> Unit) {
    when {
        page == "list" -> onClose()
        page == "detail" || activity == null || (page == "entries" && entriesFromList) -> page = "list"
        else -> page = "detail"
    }
}

/**
 * Activities and competitions: the list, an activity's page, a competition's entries with the
 * viewer's votes, and the award results. [viewerId] is the signed-in user (null for guests).
 */
@Composable
fun CompetitionHub(
    navigation: CompetitionNavigation,
    onClose: () -> Unit,
    onPublish: () -> Unit,
    onOpenWork: (AppListing) -> Unit,
    modifier: Modifier = Modifier,
    viewerId: String?,
    onLogin: () -> Unit,
    vm: AppViewModel,
) {
    val api = vm.runtime?.api
    val source = remember(api) { api?.let(::ApiActivitySource) }
    val retry = remember { mutableIntStateOf(0) }
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var unavailable by remember { mutableStateOf(false) }
    var awards by remember { mutableStateOf<AwardResults?>(null) }
    val ballot = remember { mutableStateOf<CompetitionBallot?>(null) }
    val ballotError = remember { mutableStateOf<String?>(null) }
    val ballotBusy = remember { mutableStateOf(false) }
    val ballotReading = remember { mutableStateOf(false) }
    val ballotRevision = remember { mutableIntStateOf(0) }
    val ballotScope = rememberCoroutineScope()
    val request = navigation.request()
    val activityId = navigation.activity?.id
    LaunchedEffect(request, retry.intValue, source) {
        val read = source ?: return@LaunchedEffect
        now.longValue = System.currentTimeMillis()
        loading = true
        error = ""
        try {
            val snapshot = CompetitionHubSnapshotLoader(request, read)() ?: return@LaunchedEffect
            unavailable = snapshot.unavailable
            snapshot.activities?.let { navigation.activities = it }
            snapshot.entries?.let { navigation.entryPages[activityId.orEmpty()] = it }
            snapshot.editions?.let { navigation.awardPages[navigation.awardsPage] = it }
            snapshot.awards?.let { navigation.results[it.edition.id] = it }
            awards = snapshot.awards ?: if (request.page == "entries" && activityId != null) CompetitionHubAwardsLoader(activityId, read)() else null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = e.message ?: "加载失败，请重试"
        } finally {
            loading = false
        }
    }
    // The ballot belongs to the competition whose entries are shown.
    val ballotId = activityId?.takeIf { navigation.page == "entries" && navigation.activity?.isCompetition == true }
    LaunchedEffect(ballotId, viewerId, ballotRevision.intValue) {
        val client = api ?: return@LaunchedEffect
        if (ballotId == null) return@LaunchedEffect
        ballotReading.value = true
        try {
            ballot.value = client.competitionBallot(ballotId, viewerId != null)
            ballotError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ballotError.value = e.message ?: "票数读取失败"
        } finally {
            ballotReading.value = false
        }
    }
    val entries = navigation.entryPages[activityId.orEmpty()]
    val editions = navigation.awardPages[navigation.awardsPage]
    val shown = CompetitionPageContent(
        page = navigation.page, category = navigation.category, activity = navigation.activity,
        entriesPage = navigation.entriesPage, awardsPage = navigation.awardsPage, edition = navigation.edition,
        activities = navigation.activities.orEmpty(), entries = entries, editions = editions, awards = awards,
        loading = loading, error = error, unavailable = unavailable,
        scrollState = navigation.scrollPositions.getOrPut(navigation.page + ":" + navigation.category + ":" + activityId) { LazyListState() },
    )
    PlatformBackHandler(enabled = true) { navigation.back(onClose) }
    Surface(modifier.fillMaxSize(), color = Color.White) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                AppBackButton(onClick = { navigation.back(onClose) })
                Text(
                    when (shown.page) { "entries" -> "参赛作品"; "awards" -> "获奖名单"; "detail" -> if (shown.activity?.isCompetition == true) "比赛详情" else "活动详情"; else -> "活动与比赛" },
                    Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold,
                )
                IconButton(onClick = { retry.intValue += 1; ballotRevision.intValue += 1 }, enabled = !loading) { Icon(Icons.Default.Refresh, "刷新") }
            }
            Column(Modifier.weight(1f)) {
                CompetitionHubLazyContent(
                    false, navigation, editions, entries, LocalDensity.current, awards, ballotId, unavailable, ballotError,
                    loading, ballot, viewerId, ballotBusy, ballotReading, error, navigation.activities.orEmpty(), onOpenWork,
                    entries?.rankedWorks(ballot.value?.ranks).orEmpty(), vm, onLogin, ballotScope, now, retry, ballotRevision,
                )(shown)
            }
            if (shown.activity?.isCompetition == true && shown.page in setOf("detail", "entries") && !loading && !unavailable) {
                Surface(color = Color.White) { CompetitionHubActionRow(navigation, shown, onPublish, now) }
            }
        }
    }
}

/** The list's switch between competitions and the other activities. */
@Composable
internal fun CompetitionListHeader(content: CompetitionPageContent, nowState: MutableLongState, navigation: CompetitionNavigation) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        listOf("competition" to "比赛", "activity" to "活动").forEach { (category, label) ->
            TextButton({ navigation.category = category }, enabled = content.category != category) { Text(label) }
        }
        TextButton({ navigation.page = "awards"; navigation.edition = ""; navigation.awardsPage = 0 }) { Text("获奖名单") }
    }
}

/** One activity of the list; opens its page. */
@Composable
internal fun CompetitionActivityRow(item: PublicActivity, navigation: CompetitionNavigation, nowState: MutableLongState? = null) {
    val now = nowState?.longValue ?: System.currentTimeMillis()
    Surface(
        Modifier.fillMaxWidth().clickable { navigation.activity = item; navigation.entriesFromList = false; navigation.page = "detail" },
        shape = AppCorners.card, color = Color(0xFFF6F4F9),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(item.title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            Text(if (item.isCompetition) item.phase(now) else item.activityPhase(now), color = Color(0xFF6D6374), fontSize = 13.sp)
        }
    }
}

/** Colours of the rules sheet's prize table: titles, then labels. */
val AppTitle = AppPalette.textPrimary
val AppSecondaryText = AppPalette.textSecondary

/** Which works a competition takes, as its policy names it. */
fun entryScope(entryMode: String?): String = entryMode.orEmpty()

/** The rules sheet's prize table: the theme, then each prize with its quota and reward. */
@Composable
internal fun CompetitionRulesSheetPolicyBody(policy: CompetitionPolicy, titleColor: Color, labelColor: Color) {
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (policy.theme.isNotBlank()) Text(policy.theme, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        policy.prizes.forEach { prize ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text("${prize.name} × ${prize.quota}", Modifier.weight(1f), color = titleColor, fontSize = 14.sp)
                Text(prize.reward, color = labelColor, fontSize = 13.sp)
            }
        }
    }
}

/** Opens an ended competition's page from the list. */
internal class CompetitionHubPastCompetitionClick(private val navigation: CompetitionNavigation, private val activity: PublicActivity) : () -> Unit {
    override fun invoke() {
        navigation.activity = activity
        navigation.entriesFromList = false
        navigation.page = "detail"
    }
}

/** An ended competition of the list. */
@Composable
internal fun PastCompetition(activity: PublicActivity, onClick: () -> Unit) {
    Surface(Modifier.fillMaxWidth().clickable(onClick = onClick), shape = AppCorners.card, color = Color(0xFFF6F4F9)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(activity.title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = Color(0xFF6D6374))
            Text(activity.phase(System.currentTimeMillis()), color = Color(0xFF6D6374), fontSize = 13.sp)
        }
    }
}

@Composable
internal fun CompetitionEmptyList(content: CompetitionPageContent) {
    Text(if (content.category == "competition") "暂无比赛" else "暂无活动", color = Color(0xFF6D6374))
}

@Composable
internal fun CompetitionEndedDivider() {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        HorizontalDivider(Modifier.weight(1f))
        Text("已结束", color = Color(0xFF6D6374), fontSize = 12.sp)
        HorizontalDivider(Modifier.weight(1f))
    }
}

@Composable
internal fun CompetitionUnavailableNotice() {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
}

@Composable
internal fun CompetitionErrorBanner(error: String, retryState: MutableIntState) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(error, Modifier.weight(1f), color = Color(0xFFD93025), fontSize = 13.sp)
        TextButton({ retryState.intValue += 1 }) { Text("重试") }
    }
}

/** A competition's page head: title, phase, window, tag and rules. */
@Composable
internal fun CompetitionDetailHeader(activity: PublicActivity, navigation: CompetitionNavigation, nowState: MutableLongState) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(activity.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Text(activity.phase(nowState.longValue), color = entryPurple, fontWeight = FontWeight.Bold)
        activity.competitionWindow()?.let { (start, end) -> Text("${start.take(10)} 至 ${end.take(10)}", color = Color(0xFF6D6374), fontSize = 13.sp) }
        CompetitionHubOverlay(null, activity, activity.displayTag, true)
    }
}

@Composable
internal fun CompetitionDetailBanner(activity: PublicActivity) {
    Text(activity.title, fontSize = 22.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun CompetitionDetailInfo(activity: PublicActivity, nowState: MutableLongState) {
    Text(activity.activityPhase(nowState.longValue), color = Color(0xFF6D6374), fontSize = 13.sp)
}

@Composable
internal fun CompetitionDetailFooter(activity: PublicActivity) {
    Text(activity.content.replace(Regex("<[^>]+>"), ""), fontSize = 14.sp, lineHeight = 21.sp)
}

@Composable
internal fun CompetitionDetailDivider() = HorizontalDivider()

/** The tag to put on an entry and the competition's rules and prizes. */
@Composable
internal fun CompetitionHubOverlay(competition: CompetitionRules?, activity: PublicActivity?, displayTag: String, shown: Boolean) {
    if (!shown) return
    val policy = competition?.policy ?: activity?.policy
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (displayTag.isNotBlank()) Text("参赛标签：$displayTag", fontWeight = FontWeight.Bold)
        policy?.let {
            if (it.eligibilityNotes.isNotBlank()) Text(it.eligibilityNotes, fontSize = 13.sp)
            if (it.judgingNotes.isNotBlank()) Text(it.judgingNotes, fontSize = 13.sp)
            it.prizes.forEach { prize -> Text("${prize.name} × ${prize.quota}  ${prize.reward}", fontSize = 13.sp) }
        }
    }
}

/** The viewer's votes in the entries list: what is left and the time limit. */
@Composable
internal fun CompetitionEntryToolbar(
    viewerId: String?,
    ballotError: MutableState<String?>,
    ballot: MutableState<CompetitionBallot?>,
    nowState: MutableLongState,
    ballotBusy: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    ballotRevision: MutableIntState,
) {
    CompetitionTickets(ballot.value, viewerId != null, nowState.longValue, ballotError.value.orEmpty(), reading.value || ballotBusy.value) {
        ballotRevision.intValue += 1
    }
}

@Composable
internal fun CompetitionEntryTickets(
    ballotId: String,
    loading: Boolean,
    viewerId: String?,
    ballotError: MutableState<String?>,
    ballot: MutableState<CompetitionBallot?>,
    nowState: MutableLongState,
    ballotBusy: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    retryState: MutableIntState,
    ballotRevision: MutableIntState,
) {
    CompetitionTickets(ballot.value, viewerId != null, nowState.longValue, ballotError.value.orEmpty(), loading || reading.value || ballotBusy.value) {
        retryState.intValue += 1
        ballotRevision.intValue += 1
    }
}

@Composable
internal fun CompetitionEntryHeading() = Text("参赛作品", fontSize = 18.sp, fontWeight = FontWeight.Bold)

@Composable
internal fun CompetitionEntriesDivider() = HorizontalDivider()

@Composable
internal fun CompetitionEntrySearch(navigation: CompetitionNavigation) =
    CompetitionEntrySearch(navigation.entryQuery) { navigation.entryQuery = it; navigation.entriesPage = 0 }

@Composable
internal fun CompetitionEmptyEntries(query: String) {
    Text(if (query.isEmpty()) "暂无参赛作品" else "没有找到「$query」相关的作品", color = Color(0xFF6D6374))
}

/**
 * One entry: the work (open it, favourite it) and, in a competition with a ballot, its votes with
 * the viewer's own; a vote is added or taken back one at a time.
 */
@Composable
internal fun CompetitionEntryRow(
    item: AppListing,
    vm: AppViewModel,
    viewerId: String?,
    onLogin: () -> Unit,
    onWork: (AppListing) -> Unit,
    ballotId: String?,
    ballot: MutableState<CompetitionBallot?>,
    nowState: MutableLongState,
    ballotBusy: MutableState<Boolean>,
    reading: MutableState<Boolean>,
    ballotError: MutableState<String?>,
    ballotScope: CoroutineScope,
) {
    val actions by vm.listingActions.collectAsState()
    val favorite = actions[item.id]?.second == true
    CompetitionEntryCard(item, favorite, { if (viewerId == null) onLogin() else vm.toggleFavorite(item.id) }, { onWork(item) }) {
        val current = ballot.value
        if (ballotId != null && current != null) {
            val mine = current.mine[item.id] ?: 0
            val active = current.open && nowState.longValue < current.freezesAt
            fun cast(votes: Int) {
                if (viewerId == null) return onLogin()
                ballotScope.launch {
                    ballotBusy.value = true
                    try {
                        ballot.value = checkNotNull(vm.runtime).api.allocateCompetitionVotes(ballotId, item.id, votes)
                        ballotError.value = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ballotError.value = e.message ?: "投票失败，请重试"
                    } finally {
                        ballotBusy.value = false
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("${current.totals[item.id] ?: 0} 票" + if (mine > 0) " · 我投了 $mine 票" else "", Modifier.weight(1f), color = entryInk, fontSize = 13.sp)
                val idle = active && !ballotBusy.value && !reading.value
                if (mine > 0) TextButton({ cast(mine - 1) }, enabled = idle) { Text("撤回") }
                TextButton({ cast(mine + 1) }, enabled = idle && (viewerId == null || current.remaining > 0)) { Text("投一票") }
            }
        }
    }
}

/** Pages of the entries list. */
@Composable
internal fun CompetitionPager(pageIndex: Int, lastPage: Int, navigation: CompetitionNavigation, ballotScope: CoroutineScope, scrollState: LazyListState) {
    if (lastPage == 0) return
    fun go(page: Int) {
        navigation.entriesPage = page
        ballotScope.launch { scrollState.scrollToItem(0) }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ go(pageIndex - 1) }, enabled = pageIndex > 0) { Text("上一页") }
        Text("${pageIndex + 1} / ${lastPage + 1}")
        TextButton({ go(pageIndex + 1) }, enabled = pageIndex < lastPage) { Text("下一页") }
    }
}

/** How an edition is named in the awards page's edition picker. */
internal fun AwardEdition.pickerTitle(): String = title

/** Pages of the editions with results. */
@Composable
internal fun CompetitionPagination(page: Int, hasMore: Boolean, onPageChange: (Int) -> Unit) {
    Row {
        if (page > 0) TextButton({ onPageChange(page - 1) }) { Text("上一页") }
        if (hasMore) TextButton({ onPageChange(page + 1) }) { Text("下一页") }
    }
}

@Composable
internal fun CompetitionIntroduction(results: AwardResults) = Text(results.introduction, fontSize = 14.sp, lineHeight = 21.sp)

@Composable
internal fun CompetitionNoAwardEntries() = Text("本届暂无获奖作品", color = Color(0xFF6D6374))

@Composable
internal fun CompetitionResultsBanner(results: AwardResults) {
    Text("${results.edition.title} 获奖名单已公布", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = entryPurple)
}

@Composable
internal fun CompetitionResultsDivider() = HorizontalDivider()

/** The award winners, each opening its work while it is still available. */
internal fun LazyListScope.awardRows(results: AwardResults, onWork: (AppListing) -> Unit) {
    items(results.entries) { award ->
        val app = award.app
        Row(
            Modifier.fillMaxWidth().then(if (app != null) Modifier.clickable { onWork(app) } else Modifier).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(award.label, color = entryPurple, fontWeight = FontWeight.Bold)
            Text(app?.title ?: "作品已下架", Modifier.weight(1f))
        }
    }
}
