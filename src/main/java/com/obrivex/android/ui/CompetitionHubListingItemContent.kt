/*
 * Draws one listing card in a lazy list. The card's joined flag comes from collecting the view
 * model's per-listing action map, and its footer receives the clock and ballot state holders from
 * the constructor. Join and open-work handlers are remembered against their inputs, so they are
 * rebuilt only when those inputs change. A null view model skips collection, so joined is false.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember

import com.obrivex.android.platform.AppListing

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class CompetitionHubListingItemContent(
    private val items: List<AppListing>,
    private val vm: AppViewModel?,
    private val viewerId: String?,
    private val onLogin: () -> Unit,
    private val onWork: (PublicWork) -> Unit,
    private val ballotId: String?,
    private val ballotDelegate: MutableState<AppBallot?>,
    private val nowDelegate: MutableLongState,
    private val ballotBusyDelegate: MutableState<Boolean>,
    private val ballotReadingDelegate: MutableState<Boolean>,
    private val ballotErrorDelegate: MutableState<String?>,
    private val ballotScope: CoroutineScope,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
            val listing = items[index]
            // A null view model leaves both the flow and the observed state null, so no collection
            // happens.
            val listingActions: StateFlow<Map<String, Pair<Boolean, Boolean>>>? = vm?.listingActions
            val observedState: State<Map<String, Pair<Boolean, Boolean>>>? =
                listingActions?.collectAsState()
            // Joined when the viewer's action pair for this listing has its second flag set
            val joined = observedState?.value?.get(listing.id)?.second == true
            val listingId = listing.id
            val launchAction = remember(viewerId, vm, listing) { CompetitionHubLaunchedAction(viewerId, vm, listing) }
            // Keyed on viewer, listing id and the remembered action, the effect restarts when any
            // of them changes and is cancelled when the item leaves composition.
            LaunchedEffect(viewerId, listingId, launchAction) { launchAction(this) }
            // Built anew on each recomposition. It gets the same ballot, busy, reading and error
            // holders as every other card in this list, so an update made through one card is seen
            // by all of them.
            val footer = CompetitionHubEntryFooter(
                    ballotId,
                    listing,
                    viewerId,
                    ballotDelegate,
                    nowDelegate,
                    ballotBusyDelegate,
                    ballotReadingDelegate,
                    ballotErrorDelegate,
                    onLogin,
                    ballotScope,
                    vm,
                )
            val contents: @Composable () -> Unit = { footer() }
            // A signed-out viewer may need onLogin, so the login callback is part of this
            // handler's inputs.
            val onJoin = remember(viewerId, onLogin, vm, listing) { CompetitionHubEntryJoinAction(viewerId, onLogin, vm, listing) }
            val onOpenWork = remember(onWork, listing) { CompetitionHubEntryWorkAction(onWork, listing) }
            CompetitionEntryCard(listing, joined, onJoin, onOpenWork, contents)
    }
}
