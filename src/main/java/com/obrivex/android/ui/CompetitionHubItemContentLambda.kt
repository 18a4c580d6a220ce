package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.obrivex.android.platform.PublicActivity

import kotlin.jvm.functions.Function4

class CompetitionHubItemContentLambda(
    private val items: List<PublicActivity>,
    private val navigation: CompetitionNavigation,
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
            val activity = items[index]
            `$composer`.startReplaceGroup(567082160)
            `$composer`.startReplaceGroup(-1921368871)
            // The click handler is rebuilt whenever navigation or the activity instance changes,
            // so it never targets a stale activity.
            val invalid = `$composer`.changedInstance(navigation) or `$composer`.changedInstance(activity)
            var remembered = `$composer`.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = CompetitionHubPastCompetitionClick(navigation, activity)
                `$composer`.updateRememberedValue(remembered)
            }
            val onClick = remembered as () -> Unit
            `$composer`.endReplaceGroup()
            // Always passes zero change flags, so the row always rechecks its inputs.
            PastCompetition(activity, onClick, `$composer`, 0)
            `$composer`.endReplaceGroup()
            if (isTraceInProgress()) traceEventEnd()
        } else {
            `$composer`.skipToGroupEnd()
        }
    }
}
