/*
 * Wraps the competition hub pages in a density override and a full-size surface, then passes every
 * argument on to CompetitionHubPageLambda. Entry designs scale density with the available width
 * and enlarge fonts. List designs keep the density but enlarge fonts, and other pages use the base
 * density unchanged. The surface is competitionPaper for list designs or the "awards" page and
 * white otherwise. base is also passed down unmodified, so the inner pages can still reach the
 * unscaled density.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material3.Surface
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density

import com.obrivex.android.platform.AppListing
import com.obrivex.android.platform.AwardEditions
import com.obrivex.android.platform.AwardResults
import com.obrivex.android.platform.CompetitionBallot
import com.obrivex.android.platform.CompetitionEntries
import com.obrivex.android.platform.PublicActivity

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun BoxWithConstraintsScope.CompetitionHubBoxContent(
    entryDesign: Boolean,
    base: Density,
    listDesign: Boolean,
    shown: CompetitionPageContent,
    editorial: Boolean,
    loading: Boolean,
    unavailable: Boolean,
    state: CompetitionNavigation,
    onClose: () -> Unit,
    error: String,
    retry: MutableIntState,
    editions: AwardEditions?,
    entries: CompetitionEntries?,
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
    // Entry pages scale with the available width relative to a 311dp layout.
    val density = when {
        // With maxWidth 400dp the factor is 400/311, about 1.29 times the base density, while
        // 200dp gives about 0.64, which is clamped up to 0.85. Dividing fontScale by 0.83 adds
        // roughly 20% to text on top of that. If both flags are set, the entry design wins.
        entryDesign -> Density(
            density = base.density * (maxWidth.value / 311f).coerceIn(0.85f, 1.9f),
            fontScale = base.fontScale / 0.83f,
        )
        // List designs keep the base pixel density, so layout sizes stay the same, but text grows
        // by the same 1/0.83 factor.
        listDesign -> Density(base.density, base.fontScale / 0.83f)
        else -> base
    }
    // Every dp and sp in the nested pages resolves against this density, while maxWidth above was
    // measured under the outer one.
    CompositionLocalProvider(LocalDensity provides density) {
    Surface(
        Modifier.fillMaxSize(),
        color = if (listDesign || shown.page == "awards") competitionPaper else Color.White,
    ) {
        // Arguments are positional and several share a type, such as the Boolean flags and the
        // MutableState values, so a swapped position would still compile and silently mix them up.
        CompetitionHubPageLambda(entryDesign, shown, editorial, loading, unavailable, state, onClose, error, retry, editions, entries, base, awards, ballotId, ballotError, ballot, viewerId, ballotBusy, ballotReading, activities, onWork, ranked, vm, onLogin, ballotScope, now, ballotRevision, onPublish)
    }
    }
}
