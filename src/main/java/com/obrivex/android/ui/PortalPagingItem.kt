package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Footer item holding the empty-state notice, the pager and the wallet update time.
 */
internal class PortalPagingItem(
    private val records: PortalResource,
    private val enabled: Boolean,
    private val pageState: MutableIntState,
    private val balance: PortalResource,
    private val tabState: MutableState<String>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
            // The empty state shows only once records data is non-null and holds no rows. While
            // data is null, nothing appears here.
            if (records.data != null && rows(records.data).isEmpty()) {
                EarningsEmptyState(tabState.value == "payouts" && enabled)
            }
            // A missing or null totalPages counts as one page, which keeps the pager hidden.
            val totalPages = count(records.data, "totalPages")?.toInt() ?: 1
            if (totalPages > 1) {
                val page = pageState.intValue
                // The page setter is kept across recompositions until the page state changes.
                // The page setter is rebuilt only when pageState is a different object or nothing
                // has been stored yet.
                val onPage = remember(pageState) { { value: Int -> pageState.intValue = value } }
                PortalPager(page, totalPages, onPage)
            }
            // The hint is left out when balance data is null or updatedAt is blank. The timestamp
            // is cut to 16 characters, like the row dates.
            balance.data?.let { data -> text(data, "updatedAt") }?.takeIf(String::isNotBlank)?.let { value ->
                PortalHint("钱包更新于 ${value.replace('T', ' ').take(16)}")
            }
    }
}
