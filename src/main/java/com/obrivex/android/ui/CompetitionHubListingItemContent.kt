package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obrivex.android.platform.AppListing

import kotlin.jvm.functions.Function2
import kotlin.jvm.functions.Function4

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow

class CompetitionHubListingItemContent(
    private val items: List<AppListing>,
    private val vm: AppViewModel?,
    private val viewerId: String,
    private val onLogin: () -> Unit,
    private val onWork: (PublicWork) -> Unit,
    private val ballotId: String,
    private val ballotDelegate: MutableState<AppBallot?>,
    private val nowDelegate: MutableLongState,
    private val ballotBusyDelegate: MutableState<Boolean>,
    private val ballotReadingDelegate: MutableState<Boolean>,
    private val ballotErrorDelegate: MutableState<String?>,
    private val ballotScope: CoroutineScope,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        `$this$null`: LazyItemScope,
        index: Int,
        `$composer`: Composer,
        `$changed`: Int,
    ) {
        sourceInformation(`$composer`, "C152@7074L22:LazyDsl.kt#428nma")
        var `$dirty` = `$changed`
        if ((`$changed` and 6) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(`$this$null`)) 4 else 2)
        }
        if ((`$changed` and 48) == 0) {
            `$dirty` = `$dirty` or (if (`$composer`.changed(index)) 32 else 16)
        }
        // The item body is skipped only when the composer allows it and neither scope nor index
        // reports a change.
        if ((`$dirty` and 147) != 146 || !`$composer`.skipping) {
            if (isTraceInProgress()) traceEventStart(-632812321, `$dirty`, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            val listing = items[index]
            `$composer`.startReplaceGroup(-720191534)
            // Without a view model nothing is collected, so joined stays false.
            val listingActions: StateFlow<Map<String, Pair<Boolean, Boolean>>>? = vm?.listingActions
            `$composer`.startReplaceGroup(-2101443724)
            val observedState: State<Map<String, Pair<Boolean, Boolean>>>? =
                listingActions?.collectAsState(null, `$composer`, 0, 1)
            `$composer`.endReplaceGroup()
            // Joined when the viewer's action pair for this listing has its second flag set
            val joined = observedState?.value?.get(listing.id)?.second == true
            val listingId = listing.id
            `$composer`.startReplaceGroup(-2101439972)
            // The launch block is rebuilt when the viewer, the view model or the listing instance
            // changes.
            val launchInvalid = `$composer`.changed(viewerId) or `$composer`.changedInstance(vm) or
                `$composer`.changedInstance(listing)
            var launchBlock = `$composer`.rememberedValue()
            if (launchInvalid || launchBlock === Composer.Empty) {
                launchBlock = CompetitionHubLaunchedAction(viewerId, vm, listing, null)
                `$composer`.updateRememberedValue(launchBlock)
            }
            val launchAction = launchBlock as suspend CoroutineScope.() -> Unit
            `$composer`.endReplaceGroup()
            // A new listing object with the same id still restarts the effect, because
            // launchAction is rebuilt for it and is one of the keys.
            LaunchedEffect(viewerId, listingId, launchAction, `$composer`, 0)
            // Every row gets the same ballot state holders and scope; only the listing passed in
            // differs.
            val contents = rememberComposableLambda(
                -1649443446,
                true,
                CompetitionHubEntryFooter(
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
                ),
                `$composer`,
                54,
            ) as Function2<Composer, Int, Unit>
            `$composer`.startReplaceGroup(-2101358542)
            // onLogin is in the key so a new login callback replaces the join handler rather than
            // calling a stale one.
            val joinInvalid = `$composer`.changed(viewerId) or `$composer`.changed(onLogin) or
                `$composer`.changedInstance(vm) or `$composer`.changedInstance(listing)
            var joinBlock = `$composer`.rememberedValue()
            if (joinInvalid || joinBlock === Composer.Empty) {
                joinBlock = CompetitionHubEntryJoinAction(viewerId, onLogin, vm, listing)
                `$composer`.updateRememberedValue(joinBlock)
            }
            val onJoin = joinBlock as () -> Unit
            `$composer`.endReplaceGroup()
            `$composer`.startReplaceGroup(-2101353068)
            // The open-work handler depends only on onWork and the listing, so ballot or join
            // changes leave it alone.
            val workInvalid = `$composer`.changed(onWork) or `$composer`.changedInstance(listing)
            var workBlock = `$composer`.rememberedValue()
            if (workInvalid || workBlock === Composer.Empty) {
                workBlock = CompetitionHubEntryWorkAction(onWork, listing)
                `$composer`.updateRememberedValue(workBlock)
            }
            val onOpenWork = workBlock as () -> Unit
            `$composer`.endReplaceGroup()
            CompetitionEntryCard(listing, joined, onJoin, onOpenWork, contents, `$composer`, 24576)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
