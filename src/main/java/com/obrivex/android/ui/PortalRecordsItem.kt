package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Lazy list item that shows the record tabs above the state of the records resource. Choosing a
 * tab writes straight into tabState.
 */
internal class PortalRecordsItem(
    private val enabled: Boolean,
    private val tabState: MutableState<String>,
    private val records: PortalResource,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -908923486,
                    changed,
                    -1,
                    "com.obrivex.android.ui.PortalEarnings.<anonymous>.<anonymous>.<anonymous> (CreatorPortalOperations.kt:458)",
                )
            }
            // Reading tab through the delegate during composition subscribes this item to
            // tabState, so switching tabs recomposes it.
            val tab by tabState
            // The tab setter is kept across recompositions until the tab state changes.
            composer.startReplaceGroup(-1339978602)
            // The remembered setter is rebuilt only when tabState is a different object or nothing
            // has been stored yet. Otherwise EarningsRecordTabs gets the same lambda instance on
            // every pass.
            val tabChanged = composer.changed(tabState)
            var onSelect = composer.rememberedValue()
            if (tabChanged || onSelect === Composer.Empty) {
                onSelect = { selected: String -> tabState.value = selected }
                composer.updateRememberedValue(onSelect)
            }
            composer.endReplaceGroup()
            EarningsRecordTabs(
                tab,
                enabled,
                onSelect as (String) -> Unit,
                composer,
                0,
            )
            PortalResourceState(records, null, composer, 0, 2)
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
