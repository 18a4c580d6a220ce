/*
 * Adapts portalEarningsItems into a LazyListScope lambda that a list can take directly. The
 * constructor captures each resource, the view model, the revision and two shared state holders,
 * and invoke forwards all of them together with the list scope.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class PortalEarningsListLambda(
    private val enabled: Boolean,
    private val balance: PortalResource,
    private val earnings: PortalResource,
    private val creatorWeb: (String) -> Unit,
    private val settlements: PortalResource,
    private val vm: AppViewModel,
    private val revision: Int,
    private val refunds: PortalResource,
    private val payouts: PortalResource,
    private val products: PortalResource,
    private val expanded: MutableState<String?>,
    private val selectedTab: MutableIntState,
    private val gifts: PortalResource,
) : (LazyListScope) -> Unit {
    /**
     * Named arguments bind each captured value to its parameter by name, so reordering the
     * constructor does not change the call.
     */
    override fun invoke(lazy: LazyListScope) {
        portalEarningsItems(
            enabled = enabled,
            balance = balance,
            earnings = earnings,
            creatorWeb = creatorWeb,
            settlements = settlements,
            vm = vm,
            revision = revision,
            refunds = refunds,
            payouts = payouts,
            products = products,
            expanded = expanded,
            selectedTab = selectedTab,
            gifts = gifts,
            lazy = lazy,
        )
    }
}
