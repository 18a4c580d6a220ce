/*
 * Runs the activities-and-competitions hub, where navigation.page ("list", "detail", "entries",
 * "awards", "ballot") chooses the page and back() maps each page to its parent. CompetitionHub
 * loads a snapshot for navigation.request() through an ApiActivitySource, caches the parts in
 * CompetitionNavigation's maps and builds the CompetitionPageContent that CompetitionHubBoxContent
 * draws. A second effect reads the viewer's ballot for the competition shown. Bumping the retry
 * and ballotRevision counters reruns those two loads, and vote casts run in the hub's coroutine
 * scope and replace the ballot with the server's reply. The rest splits a competition's HTML
 * content into hero, introduction and headed sections and draws the editorial blocks, entry
 * footers, pagers and award rows.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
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
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.AwardEdition
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.platform.CompetitionRules
import com.obrivex.android.platform.CompetitionPolicy
import com.obrivex.android.platform.PublicActivity
import com.obrivex.android.platform.parseComplianceInstant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The year a competition runs in, from the start of its window. */
internal val PublicActivity.year: String
    get() = competitionWindow()?.first?.take(4).orEmpty()

/** Back from a page of the hub: entries and awards to the detail (or the list they came from), the detail to the list; the list closes. */
internal fun CompetitionNavigation.back(onClose: () -> Unit) {
    // The checks run top to bottom, so the first match decides.
    when {
        page == "list" -> onClose()
        // Example: awards opened from the list header clears activity, so back returns to the
        // list, while entries opened from a detail page (entriesFromList false) fall through and
        // go back to that detail.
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
    // Before the runtime exists, api is null and so is source. The load effect then returns at
    // once and loading keeps its initial true.
    val api = vm.runtime?.api
    // The source is rebuilt only when the api instance changes, and that change restarts the load
    // effect keyed on source.
    val source = remember(api) { api?.let(::ApiActivitySource) }
    // The value itself means nothing; each increment reruns the load effect.
    val retry = remember { mutableIntStateOf(0) }
    // This is a snapshot of the time, refreshed at the start of every load, so phase labels
    // reflect the last load rather than ticking.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    var loading by remember { mutableStateOf(true) }
    var error by remember { mutableStateOf("") }
    var unavailable by remember { mutableStateOf(false) }
    // Holds the results drawn on this screen; the same results are also cached in
    // navigation.results by edition id.
    var awards by remember { mutableStateOf<AwardResults?>(null) }
    // The ballot states are separate from the page load, because votes change them without
    // reloading the page.
    val ballot = remember { mutableStateOf<CompetitionBallot?>(null) }
    val ballotError = remember { mutableStateOf<String?>(null) }
    val ballotBusy = remember { mutableStateOf(false) }
    val ballotReading = remember { mutableStateOf(false) }
    // Each increment rereads the ballot through the effect keyed on it.
    val ballotRevision = remember { mutableIntStateOf(0) }
    // Vote casts and pager scrolls launch here, so they are cancelled when the hub leaves
    // composition.
    val ballotScope = rememberCoroutineScope()
    // The request is a key of the load effect, so a different request (page, activity or page
    // index) starts a new load and cancels the old one.
    val request = navigation.request()
    val activityId = navigation.activity?.id
    // A restart cancels the load in progress, and its CancellationException is rethrown below
    // without touching error.
    LaunchedEffect(request, retry.intValue, source) {
        val read = source ?: return@LaunchedEffect
        now.longValue = System.currentTimeMillis()
        loading = true
        error = ""
        try {
            // A null snapshot returns early, but that return is inside try, so finally still sets
            // loading back to false.
            val snapshot = CompetitionHubSnapshotLoader(request, read)() ?: return@LaunchedEffect
            // Each non-null part is cached: entries under the activity id ("" when none), editions
            // under the awards page index and results under their edition id.
            unavailable = snapshot.unavailable
            snapshot.activities?.let { navigation.activities = it }
            snapshot.entries?.let { navigation.entryPages[activityId.orEmpty()] = it }
            snapshot.editions?.let { navigation.awardPages[navigation.awardsPage] = it }
            snapshot.awards?.let { navigation.results[it.edition.id] = it }
            // Awards come from the snapshot when it has them. On an activity's entries page they
            // are loaded separately, and on any other page they are cleared to null.
            awards = snapshot.awards ?: if (request.page == "entries" && activityId != null) CompetitionHubAwardsLoader(activityId, read)() else null
        } catch (e: CancellationException) {
            // A cancelled load must stop quietly; catching it as Exception would show a false
            // error.
            throw e
        } catch (e: Exception) {
            // An exception without a message falls back to a generic retry text.
            error = e.message ?: "加载失败，请重试"
        } finally {
            loading = false
        }
    }
    // The ballot belongs to the competition whose entries are shown.
    val ballotId = activityId?.takeIf { navigation.page in setOf("entries", "ballot") && navigation.activity?.isCompetition == true }
    // viewerId is a key, so signing in or out rereads the ballot with the new signed-in flag.
    LaunchedEffect(ballotId, viewerId, ballotRevision.intValue) {
        val client = api ?: return@LaunchedEffect
        if (ballotId == null) return@LaunchedEffect
        // ballotReading disables vote buttons while the read runs, and finally clears it even on
        // failure.
        ballotReading.value = true
        try {
            // The second argument only says whether a viewer is signed in.
            ballot.value = client.competitionBallot(ballotId, viewerId != null)
            ballotError.value = null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failed read keeps the last ballot and only sets the message.
            ballotError.value = e.message ?: "票数读取失败"
        } finally {
            ballotReading.value = false
        }
    }
    // Cached pages are read straight from navigation, so a page seen before shows its old data
    // while a reload runs.
    val entries = navigation.entryPages[activityId.orEmpty()]
    val editions = navigation.awardPages[navigation.awardsPage]
    // Each page keeps its own list position under page:category:activityId. For example, the
    // activity list is keyed "list:activity:null", because a null id concatenates as "null";
    // getOrPut creates a position on the first visit and reuses it on later ones.
    val shown = CompetitionPageContent(
        page = navigation.page, category = navigation.category, activity = navigation.activity,
        entriesPage = navigation.entriesPage, awardsPage = navigation.awardsPage, edition = navigation.edition,
        activities = navigation.activities.orEmpty(), entries = entries, editions = editions, awards = awards,
        loading = loading, error = error, unavailable = unavailable,
        scrollState = navigation.scrollPositions.getOrPut(navigation.page + ":" + navigation.category + ":" + activityId) { LazyListState() },
    )
    // The handler is always enabled, so system back always goes through navigation.back, and only
    // the list page closes the hub.
    PlatformBackHandler(enabled = true) { navigation.back(onClose) }
    BoxWithConstraints(modifier.fillMaxSize()) {
        // The ranked works are the entries reordered by the ballot's ranks, or an empty list when
        // no entries are cached.
        CompetitionHubBoxContent(
            entryDesign = false, base = LocalDensity.current, listDesign = false, shown = shown,
            editorial = shown.activity?.isCompetition == true, loading = loading, unavailable = unavailable, state = navigation,
            onClose = onClose, error = error, retry = retry, editions = editions, entries = entries, awards = awards,
            ballotId = ballotId, ballotError = ballotError, ballot = ballot, viewerId = viewerId, ballotBusy = ballotBusy,
            ballotReading = ballotReading, activities = navigation.activities.orEmpty(), onWork = onOpenWork,
            ranked = entries?.rankedWorks(ballot.value?.ranks).orEmpty(), vm = vm, onLogin = onLogin, ballotScope = ballotScope,
            now = now, ballotRevision = ballotRevision, onPublish = onPublish,
        )
    }
}

/** Background of the hub's list and awards pages. */
internal val competitionPaper = Color(0xFFF6F4F9)

/**
 * One page of the hub: the ballot page in the hub pane (CompetitionHubPane.kt), every other page as
 * a header, the page's list and, on a competition's detail and entries, the action row.
 */
@Composable
internal fun CompetitionHubPageLambda(
    entryDesign: Boolean,
    shown: CompetitionPageContent,
    editorial: Boolean,
    loading: Boolean,
    unavailable: Boolean,
    navigation: CompetitionNavigation,
    onClose: () -> Unit,
    error: String,
    retry: MutableIntState,
    editions: AwardEditions?,
    entries: CompetitionEntries?,
    base: Density,
    awards: AwardResults?,
    ballotId: String?,
    ballotError: MutableState<String?>,
    ballot: MutableState<CompetitionBallot?>,
    viewerId: String?,
    ballotBusy: MutableState<Boolean>,
    ballotReading: MutableState<Boolean>,
    activities: List<PublicActivity>,
    onWork: (AppListing) -> Unit,
    ranked: List<AppListing>,
    vm: AppViewModel,
    onLogin: () -> Unit,
    ballotScope: CoroutineScope,
    now: MutableLongState,
    ballotRevision: MutableIntState,
    onPublish: () -> Unit,
) {
    // The ballot page takes plain values and setter lambdas instead of holders and draws its own
    // frame.
    if (shown.page == "ballot") {
        // setRetry also bumps ballotRevision, so a retry from the ballot page reloads the page and
        // the ballot together.
        CompetitionHub(
            entryDesign = entryDesign, content = shown, editorial = editorial, loading = loading, unavailable = unavailable,
            navigation = navigation, onClose = onClose, error = error, retry = retry.intValue, editions = editions, entries = entries,
            awards = awards, ballotId = ballotId.orEmpty(), ballotError = ballotError.value.orEmpty(), ballot = ballot.value,
            viewerId = viewerId, ballotBusy = ballotBusy.value, ballotReading = ballotReading.value, activities = activities,
            onWork = onWork, ranked = ranked, viewModel = vm, onLogin = onLogin, ballotScope = ballotScope, now = now.longValue,
            onPublish = onPublish, setRetry = { retry.intValue = it; ballotRevision.intValue += 1 }, setBallot = { ballot.value = it },
            setBallotError = { ballotError.value = it }, setBusy = { ballotBusy.value = it }, setNow = { now.longValue = it },
            setReading = { ballotReading.value = it },
        )
        // Returning here keeps the shared header and list from drawing over the ballot page.
        return
    }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            AppBackButton(onClick = { navigation.back(onClose) })
            // The title comes from the page name, and a detail page is titled as a competition or
            // an activity depending on editorial.
            Text(
                when (shown.page) { "entries" -> "参赛作品"; "awards" -> "获奖名单"; "detail" -> if (editorial) "比赛详情" else "活动详情"; else -> "活动与比赛" },
                Modifier.weight(1f), fontSize = 19.sp, fontWeight = FontWeight.Bold,
            )
            // Refresh bumps both counters, so the page and the ballot reload; it is disabled while
            // a page load runs.
            IconButton(onClick = { retry.intValue += 1; ballotRevision.intValue += 1 }, enabled = !loading) { Icon(Icons.Default.Refresh, "刷新") }
        }
        // Weight 1f gives the list all the height left over, which keeps the action row at the
        // bottom.
        Column(Modifier.weight(1f)) {
            // The lazy content object is built with the current states and then invoked with
            // shown.
            CompetitionHubLazyContent(
                entryDesign, navigation, editions, entries, base, awards, ballotId, unavailable, ballotError,
                loading, ballot, viewerId, ballotBusy, ballotReading, error, activities, onWork,
                ranked, vm, onLogin, ballotScope, now, retry, ballotRevision,
            )(shown)
        }
        // The action row appears only on a competition's detail or entries page, and only after a
        // load that succeeded and is not marked unavailable.
        if (editorial && shown.page in setOf("detail", "entries") && !loading && !unavailable) {
            Surface(color = Color.White) { CompetitionHubActionRow(navigation, shown, onPublish, now) }
        }
    }
}

/** The key of the page shown: a competition's pages are keyed by its id. */
internal val CompetitionNavigation.key: String
    get() = activity?.id.orEmpty()

/** The switch between competitions and the other activities. */
@Composable
internal fun CompetitionSurface(navigation: CompetitionNavigation) {
    // The two choices are the "competition" and "activity" categories.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The current category's button is disabled, so it cannot be picked again.
        listOf("competition" to "比赛", "activity" to "活动").forEach { (category, label) ->
            TextButton({ navigation.category = category }, enabled = navigation.category != category) { Text(label) }
        }
    }
}

/** The hub pane's bottom bar: the publish button, labelled by the competition's phase. */
@Composable
internal fun CompetitionBottomBar(navigation: CompetitionNavigation, content: CompetitionPageContent, onPublish: () -> Unit, now: Long, setNow: (Long) -> Unit) {
    // Kept in a remembered state and overwritten on every composition, so readers inside
    // CompetitionHubButtonText always get the latest now passed in.
    val nowState = remember { mutableLongStateOf(now) }
    nowState.longValue = now
    Row(Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 10.dp)) {
        // The button is enabled only while phase(now) returns the same open-window label that
        // competitionStateLabel gives.
        Button(
            onPublish,
            Modifier.fillMaxWidth(),
            enabled = content.activity?.phase(now) == "征集中",
            shape = AppCorners.control,
        ) { CompetitionHubButtonText(content, nowState)(this) }
    }
}

/** A competition's works as they rank, each opening its work. */
@Composable
internal fun AwardCeremonyScreen(
    key: String,
    activities: List<PublicActivity>,
    onWork: (AppListing) -> Unit,
    reading: Boolean,
    ranked: List<AppListing>,
    vm: AppViewModel,
    onLogin: () -> Unit,
    ballotScope: CoroutineScope,
    now: Long,
    retry: Int,
    setRetry: (Int) -> Unit,
    setBallot: (CompetitionBallot) -> Unit,
    setBusy: (Boolean) -> Unit,
    setNow: (Long) -> Unit,
    setReading: (Boolean) -> Unit,
) {
    // An id with no match leaves the title and phase out, but the ranked list still shows.
    val activity = activities.firstOrNull { it.id == key }
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // The phase is computed from the now passed in, not the wall clock.
        activity?.let { Text(it.title, fontSize = 22.sp, fontWeight = FontWeight.Bold); Text(it.phase(now), color = entryPurple) }
        // The spinner shows above the list while the ballot is read, and does not replace it.
        if (reading) CircularProgressIndicator()
        // Ranks start at 1, so index 0 is shown as "1.".
        ranked.forEachIndexed { index, work ->
            Text("${index + 1}. ${work.title}", Modifier.fillMaxWidth().clickable { onWork(work) }, fontSize = 15.sp)
        }
    }
}

/** A competition's entries, each opening its work. */
@Composable
internal fun CompetitionEntryScreen(entryDesign: Boolean, entries: CompetitionEntries?, onWork: (AppListing) -> Unit) {
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        // A null entries object shows an empty column.
        entries?.items.orEmpty().forEach { work -> Text(work.title, Modifier.fillMaxWidth().clickable { onWork(work) }, fontSize = 15.sp) }
    }
}

/** A page that only tells its [title], with [message] under it. */
@Composable
internal fun CompetitionSimpleResult(title: String, message: String) {
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // The message shows in red under the title only when it is not blank.
        if (message.isNotBlank()) Text(message, color = Color(0xFFD93025), fontSize = 13.sp)
    }
}

/** The viewer's ballot in a competition: the votes left and given, and the button that creates the ballot link. */
@Composable
internal fun CompetitionBallotScreen(ballot: CompetitionBallot?, viewerId: String?, busy: Boolean, onBack: () -> Unit, onCreate: () -> Unit) {
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("投票通道", fontSize = 19.sp, fontWeight = FontWeight.Bold)
        if (ballot == null) CircularProgressIndicator() else {
            // Votes given are the sum over mine; for example, mine = {a: 2, b: 1} shows 3.
            Text("剩余 ${ballot.remaining} 票 · 已投 ${ballot.mine.values.sum()} 票", color = entryInk, fontSize = 14.sp)
            if (ballot.status == "pending") Text("投票链接已创建", color = entryPurple, fontWeight = FontWeight.Bold)
        }
        // The button needs a signed-in viewer, a ballot that is open and no cast in progress; a
        // null ballot fails the `== true` check and keeps it off.
        Button(onCreate, enabled = viewerId != null && ballot?.open == true && !busy, shape = AppCorners.control) { Text("创建投票链接") }
        TextButton(onBack) { Text("返回") }
    }
}

/** The award results: each award with its work; a tap hands on the work's address. */
@Composable
internal fun AwardResultList(entryDesign: Boolean, awards: AwardResults?, viewerId: String?, ballotError: String, error: String, onUrl: (String) -> Unit) {
    Column(Modifier.fillMaxSize().padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        (error.ifBlank { ballotError }).takeIf(String::isNotBlank)?.let { Text(it, color = Color(0xFFD93025), fontSize = 13.sp) }
        // A work that is gone is listed under a fixed label, and tapping it still passes
        // playUrl.orEmpty().
        awards?.entries.orEmpty().forEach { award ->
            Text("${award.label}  ${award.app?.title ?: "作品已下架"}", Modifier.fillMaxWidth().clickable { onUrl(award.app?.playUrl.orEmpty()) })
        }
    }
}

/** The list's switch between competitions and the other activities. */
@Composable
internal fun CompetitionListHeader(content: CompetitionPageContent, nowState: MutableLongState, navigation: CompetitionNavigation) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CompetitionSurface(navigation)
        // Clearing activity makes back from the awards page return to the list, and edition and
        // page restart from the first.
        TextButton({ navigation.activity = null; navigation.page = "awards"; navigation.edition = ""; navigation.awardsPage = 0 }) { Text("获奖名单") }
    }
}

/** One activity of the list; opens its page. */
@Composable
internal fun CompetitionActivityRow(item: PublicActivity, navigation: CompetitionNavigation, nowState: MutableLongState? = null) {
    // Without a shared now state, the phase is computed from the wall clock at composition.
    val now = nowState?.longValue ?: System.currentTimeMillis()
    // A competition of the list is its featured card: its tag, its title (the part after a bar under it) and its state.
    if (item.isCompetition) {
        // The title is split on both the full-width and the ASCII bar. For example, "Spring
        // Jam｜Pixel" gives ["Spring Jam", "Pixel"], and "Spring Jam" becomes the card title.
        val titles = item.title.split('｜', '|')
        // entriesFromList is set to false, so back from this competition's entries returns to its
        // detail page.
        Box(Modifier.fillMaxWidth().clickable { navigation.activity = item; navigation.entriesFromList = false; navigation.page = "detail" }) {
            CompetitionFeature(item.displayTag, Color(0xFFF6C667), titles.first().trim(), titles, item, now)
        }
        // A competition's card replaces the plain row, so nothing below is drawn for it.
        return
    }
    // Other activities get the plain tinted card, which opens the same detail page.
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
    // The theme line is drawn only when it is not blank.
    Column(Modifier.fillMaxWidth().padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (policy.theme.isNotBlank()) Text(policy.theme, color = titleColor, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        policy.prizes.forEach { prize ->
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Each prize row shows "name × quota" on the left and the reward at the end.
                Text("${prize.name} × ${prize.quota}", Modifier.weight(1f), color = titleColor, fontSize = 14.sp)
                Text(prize.reward, color = labelColor, fontSize = 13.sp)
            }
        }
    }
}

/** Opens an ended competition's page from the list. */
internal class CompetitionHubPastCompetitionClick(private val navigation: CompetitionNavigation, private val activity: PublicActivity) : () -> Unit {
    /**
     * Makes the same three writes as a row tap, so an ended competition opens the same detail
     * page.
     */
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
            // The phase uses the wall clock at composition, not the hub's shared now.
            Text(activity.phase(System.currentTimeMillis()), color = Color(0xFF6D6374), fontSize = 13.sp)
        }
    }
}

/**
 * Any category other than "competition" shows the empty-activities text.
 */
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

/**
 * Shows only a centred spinner.
 */
@Composable
internal fun CompetitionUnavailableNotice() {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center) { CircularProgressIndicator() }
}

/**
 * Retry bumps only the page counter, so the ballot is not reread.
 */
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
    // The article is parsed once per content string, not on every recomposition.
    val (hero, intro, sections) = remember(activity.content) { competitionArticle(activity.content) }
    // Lists images in reading order: hero, then introduction, then sections, taking each img's src
    // ("" when missing). Preview indexes point into this list.
    val images = remember(activity.content) { listOfNotNull(hero).plus(intro?.children.orEmpty()).plus(sections.flatMap { it.nodes })
        .flatMap { it.all().toList() }.filter { it.tag == "img" }.map { it.attributes["src"].orEmpty() } }
    // A null preview means the image viewer is closed.
    var preview by remember { mutableStateOf<Int?>(null) }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The awards link keeps activity set, so back from awards returns to this detail page
        // instead of the list.
        CompetitionEditorialLambda(activity, hero, sections, intro, { navigation.page = "awards"; navigation.edition = ""; navigation.awardsPage = 0 }, nowState.longValue, images) { preview = it }()
        CompetitionHubOverlay(null, activity, activity.displayTag, true)
        // The ballot page is opened by setting the page name only.
        TextButton({ navigation.page = "ballot" }) { Text("投票通道") }
    }
    // The viewer opens at the tapped index and closes by setting preview back to null.
    preview?.let { CommunityImageViewerDialog(images, it) { preview = null } }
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
    // Anything between angle brackets is removed and the remaining text is shown as one block.
    Text(activity.content.replace(Regex("<[^>]+>"), ""), fontSize = 14.sp, lineHeight = 21.sp)
}

@Composable
internal fun CompetitionDetailDivider() = HorizontalDivider()

/** The tag to put on an entry and the competition's rules and prizes. */
@Composable
internal fun CompetitionHubOverlay(competition: CompetitionRules?, activity: PublicActivity?, displayTag: String, shown: Boolean) {
    if (!shown) return
    // The competition rules' policy comes before the activity's own policy.
    val policy = competition?.policy ?: activity?.policy
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The tag line is drawn only when the tag is not blank.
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
    // Busy while the ballot is read or a cast runs, and refresh rereads only the ballot.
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
    // Also busy while the page loads, and refresh bumps both counters, so the entries and the
    // ballot reload.
    CompetitionTickets(ballot.value, viewerId != null, nowState.longValue, ballotError.value.orEmpty(), loading || reading.value || ballotBusy.value) {
        retryState.intValue += 1
        ballotRevision.intValue += 1
    }
}

@Composable
internal fun CompetitionEntryHeading() = Text("参赛作品", fontSize = 18.sp, fontWeight = FontWeight.Bold)

@Composable
internal fun CompetitionEntriesDivider() = HorizontalDivider()

/**
 * A new query resets the entries to the first page.
 */
@Composable
internal fun CompetitionEntrySearch(navigation: CompetitionNavigation) =
    CompetitionEntrySearch(navigation.entryQuery) { navigation.entryQuery = it; navigation.entriesPage = 0 }

@Composable
internal fun CompetitionEmptyEntries(query: String) {
    // An empty query gets the no-entries text, and any other query names the query that found
    // nothing.
    Text(if (query.isEmpty()) "暂无参赛作品" else "没有找到「$query」相关的作品", color = Color(0xFF6D6374))
}

/** The hub's names for a work of the entries list and the viewer's ballot. */
typealias PublicWork = AppListing
typealias AppBallot = CompetitionBallot

/** One entry of the hub's entries list (CompetitionHubListingItemContent). */
@Composable
internal fun LazyItemScope.CompetitionEntryRow(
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
) = CompetitionHubListingItemContent(listOf(item), vm, viewerId, onLogin, onWork, ballotId, ballot, nowState, ballotBusy, reading, ballotError, ballotScope)(this, 0)

/** Fetches the signed-in viewer's own actions on an entry, so its favourite mark is right. */
internal class CompetitionHubLaunchedAction(
    private val viewerId: String?,
    private val vm: AppViewModel?,
    private val listing: AppListing,
) : suspend (CoroutineScope) -> Unit {
    // Only signed-in viewers prefetch; guests make no request.
    override suspend fun invoke(scope: CoroutineScope) {
        if (viewerId != null) vm?.prefetchMyActions(listing.id)
    }
}

/** An entry's favourite: guests are sent to sign in. */
internal class CompetitionHubEntryJoinAction(
    private val viewerId: String?,
    private val onLogin: () -> Unit,
    private val vm: AppViewModel?,
    private val listing: AppListing,
) : () -> Unit {
    override fun invoke() {
        // A guest is sent to sign in instead of toggling the favourite.
        if (viewerId == null) onLogin() else vm?.toggleFavorite(listing.id)
    }
}

/** Opens an entry's work. */
internal class CompetitionHubEntryWorkAction(private val onWork: (PublicWork) -> Unit, private val listing: AppListing) : () -> Unit {
    override fun invoke() = onWork(listing)
}

/**
 * An entry's footer in a competition with a ballot: its votes with the viewer's own; a vote is
 * added or taken back one at a time.
 */
internal class CompetitionHubEntryFooter(
    private val ballotId: String?,
    private val item: AppListing,
    private val viewerId: String?,
    private val ballot: MutableState<AppBallot?>,
    private val nowState: MutableLongState,
    private val ballotBusy: MutableState<Boolean>,
    private val reading: MutableState<Boolean>,
    private val ballotError: MutableState<String?>,
    private val onLogin: () -> Unit,
    private val ballotScope: CoroutineScope,
    private val vm: AppViewModel?,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The ballot is read once, so the whole footer uses the same snapshot.
        val current = ballot.value
        // Without a ballot id, or before the ballot is read, nothing is drawn.
        if (ballotId != null && current != null) {
            val mine = current.mine[item.id] ?: 0
            // Voting is possible only while the ballot is open and the shared now is before
            // freezesAt.
            val active = current.open && nowState.longValue < current.freezesAt
            // cast sends this entry's new total for the viewer, not a change. With mine = 2,
            // withdraw sends 1 and vote sends 3, and the server's reply replaces the whole ballot.
            fun cast(votes: Int) {
                if (viewerId == null) return onLogin()
                ballotScope.launch {
                    // ballotBusy is shared across every footer, so one cast disables the buttons
                    // on all entries until it ends.
                    ballotBusy.value = true
                    try {
                        // A missing runtime makes checkNotNull throw inside try, so it ends as a
                        // ballot error like any other failure.
                        ballot.value = checkNotNull(vm?.runtime).api.allocateCompetitionVotes(ballotId, item.id, votes)
                        ballotError.value = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        ballotError.value = e.message ?: "投票失败，请重试"
                    } finally {
                        // finally clears busy after success, failure and cancellation alike.
                        ballotBusy.value = false
                    }
                }
            }
            Row(Modifier.fillMaxWidth().padding(horizontal = 9.dp), verticalAlignment = Alignment.CenterVertically) {
                // Shows the entry's total and, when the viewer has given some, their own count.
                Text("${current.totals[item.id] ?: 0} 票" + if (mine > 0) " · 我投了 $mine 票" else "", Modifier.weight(1f), color = entryInk, fontSize = 13.sp)
                val idle = active && !ballotBusy.value && !reading.value
                // Withdraw appears only when the viewer has votes on this entry.
                if (mine > 0) TextButton({ cast(mine - 1) }, enabled = idle) { Text("撤回") }
                // Guests keep the button enabled, so a tap sends them to sign in; signed-in
                // viewers also need remaining > 0.
                TextButton({ cast(mine + 1) }, enabled = idle && (viewerId == null || current.remaining > 0)) { Text("投一票") }
            }
        }
    }
}

/** Pages of the entries list. */
@Composable
internal fun CompetitionPager(pageIndex: Int, lastPage: Int, navigation: CompetitionNavigation, ballotScope: CoroutineScope, scrollState: LazyListState) {
    // A lastPage of 0 means there is a single page, so no pager is drawn.
    if (lastPage == 0) return
    // The list scrolls back to its top after the page index changes.
    fun go(page: Int) {
        navigation.entriesPage = page
        ballotScope.launch { scrollState.scrollToItem(0) }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        TextButton({ go(pageIndex - 1) }, enabled = pageIndex > 0) { Text("上一页") }
        // Pages are shown from 1; for example, pageIndex 0 with lastPage 2 reads "1 / 3".
        Text("${pageIndex + 1} / ${lastPage + 1}")
        TextButton({ go(pageIndex + 1) }, enabled = pageIndex < lastPage) { Text("下一页") }
    }
}

/** A featured competition's state from its status and window, in the phase labels of the hub. */
internal fun competitionStateLabel(state: String, startsAt: String, endsAt: String, now: Long): String {
    val start = parseComplianceInstant(startsAt)
    val end = parseComplianceInstant(endsAt)
    // An ENDED state or a past end wins even when the start is missing. If either bound is
    // missing, the schedule is pending. At now equal to end the result is ended (<=), and at now
    // equal to start it is open.
    return when {
        state == "ENDED" || (end != null && end <= now) -> "征集已结束"
        start == null || end == null -> "赛程待公布"
        now < start -> "即将开始"
        else -> "征集中"
    }
}

/** How an edition is named in the awards page's edition picker. */
internal fun AwardEdition.pickerTitle(): String = title

/** Pages of the editions with results. */
@Composable
internal fun CompetitionPagination(page: Int, hasMore: Boolean, onPageChange: (Int) -> Unit) {
    Row {
        // The previous button appears only after the first page, and the next button only while
        // hasMore is true.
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
        // Only rows whose work still exists are clickable.
        Row(
            Modifier.fillMaxWidth().then(if (app != null) Modifier.clickable { onWork(app) } else Modifier).padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(award.label, color = entryPurple, fontWeight = FontWeight.Bold)
            Text(app?.title ?: "作品已下架", Modifier.weight(1f))
        }
    }
}

/** Colours of a competition's editorial article. */
internal val ContestInk = entryInk
internal val ContestMuted = Color(0xFF6D6374)
internal val ContestViolet = entryPurple
internal val ContestWash = Color(0xFFF3EEF9)
internal val ContestRule = Color(0xFFE6E0EC)

/** A competition's article from its content: the leading picture, the introduction, and one section per heading. */
internal fun competitionArticle(content: String): Triple<DocumentNode?, DocumentNode?, List<CompetitionArticleSection>> {
    val nodes = readCommunityDocument(content)
    // A hero exists only if the very first node is an img or a figure.
    val hero = nodes.firstOrNull()?.takeIf { it.tag == "img" || it.tag == "figure" }
    val rest = if (hero != null) nodes.drop(1) else nodes
    // If there is no h2 or h3, first is rest.size and the whole rest is introduction. For example,
    // [p, p, h2, p] gives first = 2.
    val first = rest.indexOfFirst { it.tag in setOf("h2", "h3") }.let { if (it < 0) rest.size else it }
    // A div wraps the nodes before the first heading, and it is null when there are none.
    val intro = DocumentNode("div", children = rest.take(first)).takeIf { it.children.isNotEmpty() }
    val sections = mutableListOf<CompetitionArticleSection>()
    // The brief shows the introduction's last paragraph; the ones before it open the article.
    val briefNode = intro?.children?.lastOrNull { !it.blankBlock() }
    // The identity check (!==) drops only the brief node itself, so an equal paragraph elsewhere
    // stays. The remaining non-blank nodes form a leading section with no heading.
    intro?.children?.filter { it !== briefNode && !it.blankBlock() }?.takeIf { it.isNotEmpty() }?.let { sections += CompetitionArticleSection(null, it) }
    // rest[first] is always a heading, so a section exists before any non-heading node is
    // appended. For example, [p1, p2, h2, p3] gives [(null, [p1]), (h2, [p3])] with p2 as the
    // brief.
    rest.drop(first).forEach { node ->
        if (node.tag in setOf("h2", "h3")) sections += CompetitionArticleSection(node, emptyList())
        else sections[sections.lastIndex] = sections.last().let { it.copy(nodes = it.nodes + node) }
    }
    // The returned intro still holds the brief paragraph; callers pick it out themselves.
    return Triple(hero, intro, sections)
}

/** A block with nothing to read or see. */
internal fun DocumentNode.blankBlock(): Boolean = plain().isBlank() && all().none { it.tag == "img" || it.tag == "hr" }

/** The hint a paragraph opens with ("提示" or "注意"), or null. */
internal fun DocumentNode.competitionHint(): String? =
    plain().trim().takeIf { tag == "p" || tag == "blockquote" }?.let { text -> listOf("提示", "注意").firstOrNull { text.startsWith(it) } }

/** A numbered list that tells how voting and judging go. */
internal fun DocumentNode.voteAndJudgingList(): Boolean = plain().let { "投票" in it && "评" in it }

/**
 * Delegates to the top-level activityTableCards with this node.
 */
internal fun DocumentNode.activityTableCards(): List<DocumentNode>? = activityTableCards(this)

/** The article's opening: the introduction's last paragraph, the prizes and the awards link. */
@Composable
internal fun CompetitionBrief(policy: CompetitionPolicy, summary: String?, onAwards: () -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // A null summary leaves out the brief paragraph.
        summary?.let { Text(it, color = ContestInk, fontSize = 15.sp, lineHeight = 22.sp) }
        Surface(color = ContestWash, shape = AppCorners.card) { CompetitionRulesSheetPolicyBody(policy, ContestInk, ContestMuted) }
        CompetitionAwardsLink(onAwards)
    }
}

@Composable
internal fun CompetitionAwardsLink(onAwards: () -> Unit) = TextButton(onAwards) { Text("查看获奖名单", color = ContestViolet, fontWeight = FontWeight.Bold) }

@Composable
internal fun CompetitionSectionHeading(text: String) = Text(text, color = ContestInk, fontSize = 19.sp, lineHeight = 25.sp, fontWeight = FontWeight.Bold)

@Composable
internal fun CompetitionHint(kind: String, nodes: List<DocumentNode>, images: List<String>, onImage: (Int) -> Unit) {
    // A hint starting with "注意" gets a warm wash, and any other hint gets the contest wash.
    Surface(Modifier.fillMaxWidth(), color = if (kind == "注意") Color(0xFFFFF1E6) else ContestWash, shape = AppCorners.card) {
        Column(Modifier.padding(12.dp)) { NativeDocumentNodes(nodes, images, false, onImage) }
    }
}

@Composable
internal fun BlockquoteContent(node: DocumentNode, images: List<String>, onImage: (Int) -> Unit) {
    Column(Modifier.padding(12.dp)) { NativeDocumentNodes(node.children, images, false, onImage) }
}

/** The paragraph naming the tag an entry carries, with the tag itself. */
@Composable
internal fun CompetitionTagBlock(activity: PublicActivity, node: DocumentNode) {
    Surface(Modifier.fillMaxWidth(), color = ContestWash, shape = AppCorners.card) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(node.plain(), color = ContestInk, fontSize = 14.sp)
            Text("#${activity.displayTag}", color = ContestViolet, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
    }
}

/** The voting and judging steps, numbered. */
@Composable
internal fun IllustratedRules(node: DocumentNode, images: List<String>, onImage: (Int) -> Unit) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Only li children are numbered, starting at 1, and any other children of the list are
        // skipped.
        node.children.filter { it.tag == "li" }.forEachIndexed { index, item ->
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                Text("${index + 1}", color = ContestViolet, fontWeight = FontWeight.ExtraBold)
                Column(Modifier.weight(1f)) { NativeDocumentNodes(item.children, images, false, onImage) }
            }
        }
    }
}

/** A one-row table of the article, drawn as the activity documents' cards. */
@Composable
internal fun CompetitionEditorialTable(node: DocumentNode, images: List<String>, onImage: (Int) -> Unit) {
    // Sets LocalActivityDocument to true for this subtree only, so table drawing below reads the
    // activity-document setting.
    CompositionLocalProvider(LocalActivityDocument provides true) { NativeDocumentNodes(listOf(node), images, false, onImage) }
}

/** Any other table of the article (the prizes), as a grid. */
@Composable
internal fun CompetitionPrizeTable(node: DocumentNode, activityId: String, images: List<String>, onImage: (Int) -> Unit) {
    NativeDocumentNodes(listOf(node), images, false, onImage)
}
