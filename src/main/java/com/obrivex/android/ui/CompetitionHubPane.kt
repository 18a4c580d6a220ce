/*
 * Renders the competition hub: a header, a category surface shown only on the list page, an
 * animated page area and, for editorial content, a bottom bar. CompetitionHub keeps no state of
 * its own. It reads everything from its parameters and reports every change through the set*
 * callbacks, so the caller owns the retry counter, ballot, busy and reading flags and the clock
 * value. CompetitionHubPages chooses the inner screen from navigation.page. On the ballot page it
 * launches the ballot-link request in ballotScope and marks the page busy while that request runs.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun CompetitionHub(
    entryDesign: Boolean,
    content: CompetitionPageContent,
    editorial: Boolean,
    loading: Boolean,
    unavailable: Boolean,
    navigation: CompetitionNavigation,
    onClose: () -> Unit,
    error: String,
    retry: Int,
    editions: AwardEditions?,
    entries: CompetitionEntries?,
    awards: AwardResults?,
    ballotId: String,
    ballotError: String,
    ballot: CompetitionBallot?,
    viewerId: String?,
    ballotBusy: Boolean,
    ballotReading: Boolean,
    activities: List<PublicActivity>,
    onWork: (AppListing) -> Unit,
    ranked: List<AppListing>,
    viewModel: AppViewModel,
    onLogin: () -> Unit,
    ballotScope: CoroutineScope,
    now: Long,
    onPublish: () -> Unit,
    setRetry: (Int) -> Unit,
    setBallot: (CompetitionBallot) -> Unit,
    setBallotError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    setNow: (Long) -> Unit,
    setReading: (Boolean) -> Unit,
) {
    // Insets are applied before the 840dp width cap, so the status and navigation bar padding sits
    // inside the capped column.
    Column(
        modifier = Modifier.statusBarsPadding().navigationBarsPadding().widthIn(max = 840.dp).fillMaxSize(),
    ) {
        // The entry-design header has no separate back button: the title itself is clickable and
        // navigates back. Refresh appears here only when an error is present, and it is not
        // disabled while loading.
        if (entryDesign) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 60.dp).padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    "参赛作品",
                    modifier = Modifier.weight(1f).clickable(onClickLabel = "返回") { navigation.back(onClose) },
                    color = Color(0xFF211B2B),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (error.isNotBlank()) {
                    // Retrying means bumping the counter by one, for example 3 to 4. The caller is
                    // expected to react to the new value.
                    IconButton(onClick = { setRetry(retry + 1) }) { Icon(Icons.Outlined.Refresh, "刷新") }
                }
            }
            HorizontalDivider(thickness = 1.dp, color = Color(0xFFF1EEF4))
        } else {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AppBackButton(onClick = { navigation.back(onClose) })
                // The title comes from content.page, while the page body below is chosen from
                // navigation.page. The "detail" title depends on editorial, and any page not
                // listed here falls back to the general hub title.
                Text(
                    when (content.page) { "entries" -> "参赛作品"; "awards" -> "获奖名单"; "detail" -> if (editorial) "比赛详情" else "活动详情"; else -> "活动与比赛" },
                    modifier = Modifier.weight(1f),
                    fontSize = 19.sp,
                    fontWeight = FontWeight.Bold,
                )
                // In this header, refresh is always visible but disabled while loading, which
                // prevents a second bump during a fetch.
                IconButton(onClick = { setRetry(retry + 1) }, enabled = !loading) { Icon(Icons.Default.Refresh, "刷新") }
            }
        }
        // The category surface sits outside AppPageTransition, so it stays fixed while the page
        // area below animates.
        if (content.page == "list") {
            Box(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Surface(
                    shape = RoundedCornerShape(18.dp),
                    color = Color(0xFFEDEEF1),
                ) { CompetitionSurface(navigation) }
            }
        }
        // weight(1f) gives the transition all remaining height, which keeps the bottom bar pinned
        // below it. Any target whose category is "competition" animates forward. List pages are
        // keyed by category and other pages by key, so changing category on the list page, or
        // changing key elsewhere, triggers a transition.
        AppPageTransition(
            content,
            modifier = Modifier.weight(1f).fillMaxWidth(),
            isForward = { _, to -> to.category == "competition" },
            contentKey = { if (it.page == "list") it.category else it.key },
        ) { _ ->
            CompetitionHubPages(
                entryDesign = entryDesign,
                navigation = navigation,
                editions = editions,
                entries = entries,
                awards = awards,
                ballotId = ballotId,
                unavailable = unavailable,
                ballotError = ballotError,
                ballot = ballot,
                viewerId = viewerId,
                ballotBusy = ballotBusy,
                ballotReading = ballotReading,
                error = error,
                activities = activities,
                onWork = onWork,
                ranked = ranked,
                viewModel = viewModel,
                onLogin = onLogin,
                ballotScope = ballotScope,
                now = now,
                retry = retry,
                setRetry = setRetry,
                setBallot = setBallot,
                setBallotError = setBallotError,
                setBusy = setBusy,
                setNow = setNow,
                setReading = setReading,
            )
        }
        // The bottom bar requires editorial content and is hidden while loading or when the
        // competition is unavailable.
        if (editorial && !loading && !unavailable) {
            Surface(color = Color.White) { CompetitionBottomBar(navigation, content, onPublish, now, setNow) }
        }
    }
}

@Composable
private fun CompetitionHubPages(
    entryDesign: Boolean,
    navigation: CompetitionNavigation,
    editions: AwardEditions?,
    entries: CompetitionEntries?,
    awards: AwardResults?,
    ballotId: String,
    unavailable: Boolean,
    ballotError: String,
    ballot: CompetitionBallot?,
    viewerId: String?,
    ballotBusy: Boolean,
    ballotReading: Boolean,
    error: String,
    activities: List<PublicActivity>,
    onWork: (AppListing) -> Unit,
    ranked: List<AppListing>,
    viewModel: AppViewModel,
    onLogin: () -> Unit,
    ballotScope: CoroutineScope,
    now: Long,
    retry: Int,
    setRetry: (Int) -> Unit,
    setBallot: (CompetitionBallot) -> Unit,
    setBallotError: (String) -> Unit,
    setBusy: (Boolean) -> Unit,
    setNow: (Long) -> Unit,
    setReading: (Boolean) -> Unit,
) {
    // This dispatches on navigation.page, not content.page. Any page not matched here, including
    // "list", renders nothing inside the transition.
    when (navigation.page) {
        "detail" -> AwardCeremonyScreen(
            navigation.key,
            activities,
            onWork,
            ballotReading,
            ranked,
            viewModel,
            onLogin,
            ballotScope,
            now,
            retry,
            setRetry,
            setBallot,
            setBusy,
            setNow,
            setReading,
        )
        "entries" -> CompetitionEntryScreen(entryDesign, entries, onWork)
        "ballot" -> if (unavailable) CompetitionSimpleResult("投票通道尚未开放", ballotError) else CompetitionBallotScreen(ballot, viewerId, ballotBusy, onBack = { navigation.back {} }) {
            // Busy is set to true before the request and back to false after either outcome, so
            // the ballot screen can block repeated taps in the meantime.
            ballotScope.launch {
                setBusy(true)
                // The request uses the ballotId parameter rather than any id carried by the
                // current ballot. On success, the returned ballot is stored with its status forced
                // to "pending", and now is reset to the current time so countdowns restart from
                // the moment of creation. On failure, the exception message is shown, or a generic
                // retry message when the message is null.
                viewModel.createCompetitionBallotLink(ballotId).onSuccess {
                    setBallot(it.copy(status = "pending"))
                    setNow(System.currentTimeMillis())
                }.onFailure { setBallotError(it.message ?: "操作失败，请重试") }
                setBusy(false)
            }
        }
        "awards" -> AwardResultList(false, awards, viewerId, ballotError, error) { url -> if (url.isNotBlank()) onWork(AppListing(id = "url-${url.hashCode()}", title = url, subtitle = "", summary = "", tags = "", categoryName = "", authorId = "", authorName = "", iconUrl = "", coverUrl = "", videoUrl = "", playUrl = "", screenshots = emptyList(), views = 0, likes = 0, favorites = 0, downloads = 0)) }
        else -> Unit
    }
}
