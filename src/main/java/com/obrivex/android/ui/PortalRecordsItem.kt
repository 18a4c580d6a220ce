package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

/**
 * Lazy list item that shows the record tabs above the state of the records resource. Choosing a
 * tab writes straight into tabState.
 */
internal class PortalRecordsItem(
    private val enabled: Boolean,
    private val tabState: MutableState<String>,
    private val records: PortalResource,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // Reading tab through the delegate during composition subscribes this item to
            // tabState, so switching tabs recomposes it.
            val tab by tabState
            // The tab setter is kept across recompositions until the tab state changes.
            // The remembered setter is rebuilt only when tabState is a different object or nothing
            // has been stored yet. Otherwise EarningsRecordTabs gets the same lambda instance on
            // every pass.
            val onSelect = remember(tabState) { { selected: String -> tabState.value = selected } }
            EarningsRecordTabs(
                tab,
                enabled,
                onSelect,
            )
            PortalResourceState(records)
    }
}
