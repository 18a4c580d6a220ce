/*
 * Renders the earnings balance card for a lazy list. It shows the resource's load state, formats
 * the available, pending and lifetime cent counts with portalMoney, and passes them to
 * EarningsBalanceCard.
 */
package com.obrivex.android.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PortalEarningsBalanceItem(
    private val balance: PortalResource,
    private val enabled: Boolean,
    private val creatorWeb: (String) -> Unit,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        PortalResourceState(balance)
        val available = portalMoney(count(balance.data, "availableBalanceCents"))
        val pending = portalMoney(count(balance.data, "pendingBalanceCents"))
        val lifetime = portalMoney(count(balance.data, "lifetimeEarnedCents"))
        // Keyed on creatorWeb, so the click lambda that opens the earnings web path stays the same
        // object across recompositions until creatorWeb changes.
        val openEarnings = remember(creatorWeb) { { creatorWeb("/earnings") } }
        EarningsBalanceCard(available, pending, lifetime, enabled, openEarnings)
    }
}
