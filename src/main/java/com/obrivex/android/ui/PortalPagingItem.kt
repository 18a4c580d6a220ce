package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/**
 * Footer item holding the empty-state notice, the pager and the wallet update time.
 */
internal class PortalPagingItem(
    private val records: PortalResource,
    private val enabled: Boolean,
    private val pageState: MutableIntState,
    private val balance: PortalResource,
    private val tabState: MutableState<String>,
) : Function3<LazyItemScope, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer, changed: Int) {
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1301922431,
                    changed,
                    -1,
                    "com.obrivex.android.ui.PortalEarnings.<anonymous>.<anonymous>.<anonymous> (CreatorPortalOperations.kt:472)",
                )
            }
            composer.startReplaceGroup(-1339946956)
            // The empty state shows only once records data is non-null and holds no rows. While
            // data is null, nothing appears here.
            if (records.data != null && rows(records.data).isEmpty()) {
                EarningsEmptyState(tabState.value == "payouts" && enabled, composer, 0)
            }
            composer.endReplaceGroup()
            // A missing or null totalPages counts as one page, which keeps the pager hidden.
            val totalPages = count(records.data, "totalPages")?.toInt() ?: 1
            composer.startReplaceGroup(-1339940929)
            if (totalPages > 1) {
                val page = pageState.intValue
                // The page setter is kept across recompositions until the page state changes.
                composer.startReplaceGroup(-1339939689)
                // The page setter is rebuilt only when pageState is a different object or nothing
                // has been stored yet.
                val pageChanged = composer.changed(pageState)
                var onPage = composer.rememberedValue()
                if (pageChanged || onPage === Composer.Empty) {
                    onPage = { value: Int -> pageState.intValue = value }
                    composer.updateRememberedValue(onPage)
                }
                composer.endReplaceGroup()
                PortalPager(page, totalPages, onPage as (Int) -> Unit, composer, 0)
            }
            composer.endReplaceGroup()
            // The hint is left out when balance data is null or updatedAt is blank. The timestamp
            // is cut to 16 characters, like the row dates.
            balance.data?.let { data -> text(data, "updatedAt") }?.takeIf(String::isNotBlank)?.let { value ->
                PortalHint("钱包更新于 ${value.replace('T', ' ').take(16)}", composer, 0)
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
